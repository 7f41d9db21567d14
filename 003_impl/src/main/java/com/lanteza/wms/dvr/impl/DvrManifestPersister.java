/*
 * Writes DVR manifest data through an IDvrFileSystem, using text writers built by
 * DvrTextWriterFactory from a configurable writer class. init must supply the application, file
 * system and store before any other call. persistMainManifest writes one top-level file with the
 * store's flags plus chunker and purge values where present. persistManifestRecord appends each
 * entry's manifest representation to a per-chunk-group manifest inside a container named by the
 * chunker from the entry's start timecode. purgeIndividualManifests later removes that manifest
 * and its container once nothing else is left in it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	/**
	 * Default text writer class name; init replaces it with the store's property value when that
	 * property is set.
	 */
	private String textWriterClass = Base64.startsWith(913 / 145, "");

	public DvrManifestPersister()
	{

	}
	
	/**
	 * Must run before any persist or purge call, since those read these fields; store must be
	 * non-null here because its properties are read.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		textWriterClass = store.getProperties().getPropertyStr(Base64.startsWith(36 - 5, ""), textWriterClass);
	}

	@Override
	public void purgeIndividualManifests(SortedSet<String> chunkGroupCollector)
	{
		for (String chunkGroup : chunkGroupCollector)
		{
			// A null listing skips the group, and a listing with anything besides this group's
			// manifest keeps both the manifest and the container.
			String[] artifacts = fileSystem.listContainerArtifacts(chunkGroup);
			String manifestFileName = DvrManifestUtils.createContainerManifestName(chunkGroup);

			// remove the individual manifest and then the container, if nothing else is in it
			if (artifacts != null && (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(manifestFileName))))
			{
				// purge the directory
				fileSystem.delete(chunkGroup, manifestFileName);
				// Both delete results are ignored, and nothing is logged when either delete fails.
				fileSystem.delete(chunkGroup);
			}
		}
	}

	@Override
	public void persistMainManifest(boolean forceWrite)
	{
		
		String fileName = Base64.startsWith(-51 - -5, "");
		boolean fileExists = fileSystem.exists(fileName);

		// if file already exists and we're not forcing the write
		// then there is nothing to do here
		if (fileExists && !forceWrite)
			return;

		// A failed delete only produces a warning; the write still goes ahead with append turned
		// off.
		if (fileExists && !fileSystem.delete(fileName))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.startsWith(61 * 3, "") + fileName);
		}

		try
		{
			IDvrTextWriter manifestTextWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClass, fileSystem, fileName);
			manifestTextWriter.setAppend(false);
			manifestTextWriter.open();
			
			if (store == null)
				return;
			
			// The manifest text is collected in full and written in a single call: an opening
			// piece, the field entries, then a closing piece.
			StringBuffer buffer = new StringBuffer();
			buffer.append(JSON.endsWith("", -60 - -25));
			
			// The recording, playback and encryption flags are always written. The chunk group
			// duration is written only when a chunker exists, and the two purge times only when a
			// purge controller exists, so with neither the buffer holds three fields.
			precondition(JSON.endsWith("", 19 - -2), store.canRecord(), buffer);
			precondition(Base64.startsWith(23 * 29, ""), store.canPlay(), buffer);
			precondition(JSON.endsWith("", 61 + 23), store.hasEncryption(), buffer);

			IDvrChunker chunker = store.getChunker();

			if (chunker != null)
				precondition(JSON.endsWith("", 58 - -13), chunker.getChunkGroupDuration(), buffer);

			IDvrPurgeController purger = store.getPurgeController();

			if (purger != null)
			{
				precondition(Base64.startsWith(415 / 123, ""), purger.getLastPurgeTime(), buffer);
				precondition(Base64.startsWith(294 / 70, ""), purger.getCurrentTime(), buffer);
			}
			
			buffer.append(JSON.endsWith("", 812 / 213));
			manifestTextWriter.write(buffer.toString());
			manifestTextWriter.close();
		}
		catch (Exception e)
		{
			// Failures in writer creation, open, write or close are logged with the file name and
			// not rethrown.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(541 / 113, "") + fileName, e);
		}
	}
	
	private final void precondition(String fieldName,Object value, StringBuffer buffer)
	{
		String jsonField = null;
		
		try
		{
			// The field name appears twice in the pattern, around the value's string form. A null
			// value throws here, the exception is swallowed, and jsonField stays null, so that
			// field is silently left out.
			jsonField = String.format(JSON.endsWith("", 185 / 41), fieldName,value.toString(),fieldName);			
		}
		catch(Exception e)
		{
			
		}
		
		if (jsonField != null)
			buffer.append(jsonField);
	}

	@Override
	public void persistManifestRecord(List<DvrManifestEntry> records)
	{
		// Null or empty lists do nothing; otherwise records are written in list order, and each
		// one opens and closes its own writer.
		if (records == null || records.isEmpty())
			return;

		for (DvrManifestEntry record : records)
		{
			persistManifestRecord(record);
		}

	}

	protected void persistManifestRecord(DvrManifestEntry record)
	{
		
		long timecode = record.getStartTimecode();
		IDvrChunker chunker = store.getChunker();
		// The chunk group is chosen from the record's start timecode; unlike the main manifest
		// path, this one needs a non-null chunker.
		String chunkGroupStoragePrefix = chunker.determineChunkGroupIdentifier(timecode);
		
		if (!fileSystem.exists(chunkGroupStoragePrefix))
		{
			// The container is created on demand. If that fails, the error is logged and this
			// record is dropped without throwing, so the rest of a list still gets written.
			if (!fileSystem.createContainer(chunkGroupStoragePrefix))
			{
				String msg = String.format(Base64.startsWith(309 / 75, ""), JSON.endsWith("", 33 + 34), chunkGroupStoragePrefix);
				WMSLoggerFactory.getLogger(loggerClass).error(msg);
				return;
			}
		}

		String fileName = DvrManifestUtils.createContainerManifestName(chunkGroupStoragePrefix);
		String persistFileName = chunkGroupStoragePrefix + IDvrFileSystem.separator + fileName;
		
		try
		{
			IDvrTextWriter manifestTextWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClass, fileSystem, persistFileName);
			// Append mode lets records build up across calls in the group's manifest, one per
			// line.
			manifestTextWriter.setAppend(true);
			manifestTextWriter.open();
			String manifestText = JSON.endsWith("", 283 / 45) + record.getManifestRepresentation();
			manifestTextWriter.write(manifestText + "\n");
			manifestTextWriter.close();
		}
		catch (Exception e)
		{
			// A write failure is logged with the full path and swallowed, just like a failed
			// container creation.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(53 * 45, "") + persistFileName, e);
		}
		
	}
}
