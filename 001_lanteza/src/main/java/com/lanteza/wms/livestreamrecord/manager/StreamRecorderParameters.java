/*
 * Fields are public and start from built-in values, mostly from LiveStreamRecorderBase; the
 * constructor then overwrites twelve of them from the instance's properties, and the caller may
 * change any field afterwards. outputFile, fileVersionDelegate and notifyListener are never read
 * from properties, so they stay null unless the caller sets them.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase;

/**
 * How a stream recorder records: file format, segmentation, versioning, output file and the
 * listener and file version delegate it uses. The defaults come from the stream recorder
 * properties of the application instance, under the names of the fields.
 */
public class StreamRecorderParameters
{
	public String fileFormat = "mp4";
	public String segmentationType = "none";
	public String versioningOption = "version";
	public long segmentSize = LiveStreamRecorderBase.DEFAULT_SEGMENTSIZE;
	public long segmentDuration = LiveStreamRecorderBase.DEFAULT_SEGMENTDURATION;
	public String segmentSchedule = LiveStreamRecorderBase.DEFAULT_SEGMENTSCHEDULE;
	public boolean startOnKeyFrame = LiveStreamRecorderBase.DEFAULT_STARTONKEYFRAME;
	public boolean recordData = LiveStreamRecorderBase.DEFAULT_RECORDDATA;
	public boolean moveFirstVideoFrameToZero = LiveStreamRecorderBase.DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	public boolean splitOnTcDiscontinuity = LiveStreamRecorderBase.DEFAULT_SPLITONTCDISCONTINUITY;
	public String outputPath = null;
	public String outputFile = null;
	public String fileTemplate = null;
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = null;
	public IStreamRecorderActionNotify notifyListener = null;

	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		// With no application instance, every field keeps its built-in value.
		if (appInstance == null)
			return;

		WMSProperties props = appInstance.getStreamRecorderProperties();
		// Each read passes the field's current value as the default, so a missing property leaves
		// the built-in value: with no fileFormat property it stays mp4.
		fileFormat = props.getPropertyStr("fileFormat", fileFormat);
		segmentationType = props.getPropertyStr("segmentationType", segmentationType);
		versioningOption = props.getPropertyStr("versioningOption", versioningOption);
		segmentSize = props.getPropertyLong("segmentSize", segmentSize);
		segmentDuration = props.getPropertyLong("segmentDuration", segmentDuration);
		segmentSchedule = props.getPropertyStr("segmentSchedule", segmentSchedule);
		startOnKeyFrame = props.getPropertyBoolean("startOnKeyFrame", startOnKeyFrame);
		recordData = props.getPropertyBoolean("recordData", recordData);
		moveFirstVideoFrameToZero = props.getPropertyBoolean("moveFirstVideoFrameToZero", moveFirstVideoFrameToZero);
		splitOnTcDiscontinuity = props.getPropertyBoolean("splitOnTcDiscontinuity", splitOnTcDiscontinuity);
		// outputPath and fileTemplate have no built-in value, so they stay null unless set as
		// properties.
		outputPath = props.getPropertyStr("outputPath", outputPath);
		fileTemplate = props.getPropertyStr("fileTemplate", fileTemplate);
	}
}
