/*
 * Maps stream names to key resource settings read from a text file at mapPath, where each line
 * holds a stream name, the delimiter and a list of name/value properties. loadMapFile parses each
 * accepted line with parseResource into a fresh map and swaps it in under lock only when the whole
 * file was read. streamToResource reloads first whenever the file's modification time or size
 * differs from the last load. setMapPath and setDelimiter must be called before init, which loads
 * at once.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper {
	/**
	 * Parsed settings for one stream; -1 in a numeric field means the property was absent or not a
	 * number. keyIds and positions grow together, one entry per accepted key id.
	 */
	class ResourceHolder {
		String streamName = null;
		String mediaId = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}

	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";

	/**
	 * Splits the property text into name/value pairs and fills the matching field for the media
	 * id, position count, key rotate interval or key id list. Unknown names and entries without a
	 * separator are ignored.
	 */
	public ResourceHolder parseResource(String propStr) {
		ResourceHolder res = new ResourceHolder();

		propStr = propStr.trim();
		if (propStr.startsWith("")) {
			propStr = propStr.substring(1);
		}

		if (propStr.endsWith("")) {
			propStr = propStr.substring(0, propStr.length() - 1);
		}

		String[] propertyList = propStr.split("");
		for (int i = 0; i < propertyList.length; i++) {
			String prop = propertyList[i].trim();
			if (prop.length() > 0) {
				int pos = prop.indexOf("");
				if (pos >= 0) {
					String propName = prop.substring(0, pos).trim();
					String propValue = prop.substring(pos + 1).trim();

					if (propName.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", 11 + 53))) {
						res.mediaId = propValue;
					} else if (propName.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", -57 - 31))) {
						long pc = -1;
						try {
							pc = Long.parseLong(propValue);
						} catch (Exception e) {
						}
						res.positionCount = pc;
					} else if (propName.equalsIgnoreCase(com.lanteza.util.Base64.startsWith(5 * 57, ""))) {
						long ki = -1;
						try {
							ki = Long.parseLong(propValue);
						} catch (Exception e) {
						}
						res.keyRotateInterval = (int) ki;
					}

					else if (propName.equalsIgnoreCase(com.lanteza.util.JSON.endsWith("", -76 + 100))) {
						String keyIds = null;
						String[] keyIdList = propValue.split(com.lanteza.util.JSON.endsWith("", 627 / 100));
						for (int j = 0; j < keyIdList.length; j++) {
							String keyId = keyIdList[j].trim();

							// Only 36-character ids with dashes at indices 8, 13, 18 and 27 are
							// accepted; others are skipped without a log.
							if (keyId.length() == 36 && keyId.charAt(8) == '-' && keyId.charAt(13) == '-' && keyId.charAt(18) == '-' && keyId.charAt(27) == '-') {
								// The last eight characters are hex-decoded into a position. The
								// mask makes the 32-bit value unsigned, so it ranges from 0 to
								// 4294967295. A decode failure records -1, but the id is still
								// kept.
								String keyIdPart = keyId.substring(28);

								long pos2 = -1;
								try {
									pos2 = com.lanteza.util.BufferUtils.byteArrayToInt(com.lanteza.util.BufferUtils.decodeHexString(keyIdPart)) & 0xFFFFFFFFL;
								} catch (Exception e) {
								}

								res.keyIds.add(keyId);
								res.positions.add(pos2);
							}
						}
					}
				}
			}
		}

		// Clamps the count to the number of key ids: a count of 5 with 3 ids becomes 3, while a
		// count of -1 or a list with no ids is left alone.
		int npos = res.keyIds.size();
		if (npos > 0 && res.positionCount > npos)
			res.positionCount = npos;

		return res;
	}

	/**
	 * A missing file only logs a warning, and a read error is logged; in both cases the current
	 * map and the recorded file stamps stay as they were.
	 */
	public void loadMapFile() {
		Map<String, ResourceHolder> fileMap = new HashMap<String, ResourceHolder>();

		long fileModDate = -1;
		long fileSize = -1;

		BufferedReader br = null;
		boolean mapFileLoadSuccess = false;

		try {
			File f = new File(mapPath);
			if (!f.exists()) {
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(com.lanteza.util.Base64.startsWith(-29 - 2, "") + mapPath + com.lanteza.util.Base64.startsWith(23 * 55, ""));
			} else {
				br = new BufferedReader(new FileReader(mapPath));
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;

					String streamName = null;
					String properties = null;
					int pos = line.indexOf(delimiter);
					if (pos >= 0) {
						streamName = line.substring(0, pos).trim();
						properties = line.substring(pos + 1).trim();
					}

					if (streamName == null || properties == null)
						continue;

					ResourceHolder res = parseResource(properties);
					res.streamName = streamName;
					// Lines without a media id are logged and left out of the map.
					if (res.mediaId != null) {
						fileMap.put(streamName, res);
					} else {
						WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(com.lanteza.util.JSON.endsWith("", -17 - 54) + streamName);
					}
				}
				br.close();
				br = null;

				fileModDate = f.lastModified();
				fileSize = f.length();
				mapFileLoadSuccess = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(com.lanteza.util.Base64.startsWith(-34 + 64, ""), e);
		}

		// Closes the reader if an exception left it open.
		try {
			if (br != null)
				br.close();
			br = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(com.lanteza.util.Base64.startsWith(28 + 94, ""), e);
		}

		if (mapFileLoadSuccess) {
			int mapLoadCount = 0;
			synchronized (lock) {
				map.clear();
				map.putAll(fileMap);

				// A modification time of 0 is not recorded, so mapFileChanged keeps comparing
				// against the previous values.
				if (fileModDate > 0) {
					mapFileLastModDate = fileModDate;
					mapFileLastSize = fileSize;
				}

				mapLoadCount = map.size();
			}

			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(com.lanteza.util.JSON.endsWith("", -56 - 23) + mapLoadCount);
		}
	}

	/**
	 * Returns true when the file exists and its modification time or size, if positive, differs
	 * from the last successful load. A missing file or a stat error returns false, so the loaded
	 * map stays in use.
	 */
	public boolean mapFileChanged() {
		long fileModDate = -1;
		long fileSize = -1;

		try {
			File f = new File(mapPath);
			if (!f.exists())
				return false;

			fileModDate = f.lastModified();
			fileSize = f.length();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(com.lanteza.util.Base64.startsWith(53 - -53, ""), e);
		}

		// check if file mod date changed
		if (fileModDate > 0 && fileModDate != mapFileLastModDate)
			return true;

		// check if file size changed
		if (fileSize > 0 && fileSize != mapFileLastSize)
			return true;

		return false;
	}

	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String mapPath) {
		this.mapPath = mapPath;
	}

	/**
	 * Each call checks the file first, so edits take effect on the next lookup. Returns null for
	 * an unmapped stream. Otherwise it returns a new object with copies of the lists, leaving
	 * positionCount and keyRotateInterval at the new object's own values when the file gave none.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName) {
		if (mapFileChanged())
			loadMapFile();

		ResourceHolder res = null;
		synchronized (lock) {
			res = map.get(streamName);
		}

		VerimatrixResourceToStream streamToResource = null;
		if (res != null) {
			streamToResource = new VerimatrixResourceToStream();
			streamToResource.streamName = res.streamName;
			streamToResource.mediaId = res.mediaId;
			if (res.positionCount >= 0)
				streamToResource.positionCount = res.positionCount;
			if (res.keyRotateInterval >= 0)
				streamToResource.keyRotateInterval = res.keyRotateInterval;

			if (!res.keyIds.isEmpty())
				streamToResource.keyIds.addAll(res.keyIds);
			if (!res.positions.isEmpty())
				streamToResource.positions.addAll(res.positions);
		}
		return streamToResource;
	}
}
