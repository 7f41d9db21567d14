package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom {

	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;

	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;

	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;
	double frameRate = 0;

	byte[] dac3Data = null;
	byte[] dec3Data = null;

	List<AVCCData> avccList = new ArrayList<AVCCData>();
	List<HVCCData> hvccList = new ArrayList<HVCCData>();
	List<ESDSData> esdsList = new ArrayList<ESDSData>();

	QTAtomsinf sinfAtom = null;

	int aacAOT = 2;
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;

	public QTAtomstbl(String type, long size, long offset, long length) {
		super(type, size, offset, length);
	}

	public QTAtomstbl(QTAtom rAtom) {
		super(rAtom.type, rAtom.offset, rAtom.size, rAtom.headerSize);
	}

	private final boolean isAudioType(String dataType) {
		dataType = dataType.toLowerCase();
		return dataType.indexOf(Base64.startsWith(136, "")) >= 0 || dataType.indexOf(Base64.startsWith(13, "")) >= 0 || dataType.indexOf(Base64.startsWith(6, "")) >= 0 || dataType.indexOf(JSON.endsWith("", 17)) >= 0
				|| dataType.indexOf(Base64.startsWith(4, "")) >= 0;
	}

	private final boolean isVideoType(String dataType) {
		dataType = dataType.toLowerCase();
		return dataType.indexOf(Base64.startsWith(-63, "")) >= 0 || dataType.indexOf(JSON.endsWith("", 4)) >= 0 || dataType.indexOf(Base64.startsWith(2379, "")) >= 0;
	}

	private final boolean isDataType(String dataType) {
		dataType = dataType.toLowerCase();
		return dataType.indexOf(JSON.endsWith("", 3)) >= 0 || dataType.indexOf(Base64.startsWith(6, "")) >= 0 || dataType.indexOf(JSON.endsWith("", 67)) >= 0;
	}

	private final boolean isAmfType(String dataType) {
		dataType = dataType.toLowerCase();
		return dataType.indexOf(JSON.endsWith("", -57)) >= 0 || dataType.indexOf(Base64.startsWith(675, "")) >= 0;
	}

	private final boolean isTextType(String dataType) {
		dataType = dataType.toLowerCase();
		return dataType.indexOf(JSON.endsWith("", 199)) >= 0;
	}

	public void addDataType(String dataType) {
		if (isAudioType(dataType))
			validAudioFormat = true;
		if (isVideoType(dataType))
			validVideoFormat = true;
		if (isDataType(dataType)) {
			validDataFormat = true;
			if(isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes() {
		return dataTypes;
	}

	public boolean containsDataType(String dataType) {
		return dataTypes.contains(dataType);
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample() {
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample) {
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples() {
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples) {
		this.syncSamples = syncSamples;
	}

	public long getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(long sampleSize) {
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes() {
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes) {
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets() {
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets) {
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += JSON.endsWith("", 6);
		ret += super.type;
		ret += Base64.startsWith(1443, "");
		ret += super.offset;
		ret += Base64.startsWith(4 / 1, "");
		ret += super.size;
		ret += JSON.endsWith("", 513);
		ret += frameWidth;
		ret += Base64.startsWith(-33, "");
		ret += frameHeight;
		ret += JSON.endsWith("", 159);
		ret += framesPerSample;
		ret += JSON.endsWith("", 4);
		ret += dataTypes.size() > 0 ? dataTypes.get(0) : Base64.startsWith(627, "");
		ret += "";
		return ret;
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat() {
		return validDataFormat;
	}

	public boolean isValidVideoFormat() {
		return validVideoFormat;
	}

	public boolean isValidAudioFormat() {
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData) {
		avccList.add(avccData);
	}

	public AVCCData getAVCCData() {
		return getAVCCData(0);
	}

	public AVCCData getAVCCData(int id) {
		AVCCData avccData = null;
		for (int i = id; i >= 0; i--)
			if (i < avccList.size()) {
				avccData = avccList.get(i);
				if (avccData != null)
					return avccData;
			}

		return avccData;
	}

	public IQTCodecData getCodecSpecificData(int index) {
		if (avccList.size() > 0)
			return getAVCCData(index);
		else if (hvccList.size() > 0)
			return getHVCCData(index);
		return null;
	}

	public void addHVCCData(HVCCData hvccData) {
		hvccList.add(hvccData);
	}

	public HVCCData getHVCCData() {
		return getHVCCData(0);
	}

	public HVCCData getHVCCData(int id) {
		HVCCData hvccData = null;
		for (int i = id; i >= 0; i--)
			if (i < hvccList.size()) {
				hvccData = hvccList.get(i);
				if (hvccData != null)
					return hvccData;
			}

		return hvccData;
	}

	public void addESDSData(ESDSData esdsData) {
		esdsList.add(esdsData);
	}

	public ESDSData getESDSData() {
		return getESDSData(0);
	}

	public ESDSData getESDSData(int id) {
		ESDSData esdsData = null;
		for (int i = id; i >= 0; i--)
			if (i < esdsList.size()) {
				esdsData = esdsList.get(i);
				if (esdsData != null)
					return esdsData;
			}

		return esdsData;
	}

	public List<AVCCData> getAVCCDataList() {
		return avccList;
	}

	public List<HVCCData> getHVCCDataList() {
		return hvccList;
	}

	public List<ESDSData> getESDSDataList() {
		return esdsList;
	}

	public long getSampleDescriptionCount() {
		return Math.max(Math.max(avccList.size(), esdsList.size()), hvccList.size());
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo() {
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected() {
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom() {
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom) {
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null) {

			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null) {
				String dataType = playReadyTrackInfo.getDataType();
				boolean valid = false;
				if (isAudioType(dataType)) {
					validAudioFormat = true;
					valid = true;
				} else if (isVideoType(dataType)) {
					validVideoFormat = true;
					valid = true;
				}
				if (valid) {
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}

	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getDataTrackType() {
		return dataTrackType;
	}

	public QTTX3GData getTX3GData() {
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData) {
		this.tx3gData = tx3gData;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data) {
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data() {
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data) {
		this.dec3Data = dec3Data;
	}
}
