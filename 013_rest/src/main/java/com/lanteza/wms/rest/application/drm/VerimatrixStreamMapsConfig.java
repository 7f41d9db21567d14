/*
 * Loads and saves a list of stream-to-resource entries kept in a plain text file whose path comes
 * from the drmVerimatrixStreamToResourceMapperPath setting in Application.xml. loadXMLNode lets
 * the base load the XML, builds pathMap with setPathMap, expands the path and optionally replaces
 * it from queryParam. It then parses the file line by line into VerimatrixStreamMapConfig entries
 * numbered in read order, and sorts them. saveObjectToFile saves the XML through the base first
 * and, only on success, rewrites the whole text file from the sorted list. The nested entry class
 * orders itself by its order field.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

/**
 * Jackson sees only fields with an explicit JsonProperty, so the entry list and file name are the
 * only JSON properties this class adds.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase {

    /**
     * Appears as "filename" in JSON, but maps to the same XML key DRMConfigAdv uses, so both
     * classes read the same stored path.
     */
    @JsonProperty("filename")
    @XStreamAlias("Filename")
    @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
    protected String drmVerimatrixStreamToResourceMapperPath;

    /**
     * Gets the Verimatrix Stream To Resource Mapper Path.
     *
     * @return the Verimatrix Stream To Resource Mapper Path
     */
    public String getDrmVerimatrixStreamToResourceMapperPath() {
        return drmVerimatrixStreamToResourceMapperPath;
    }

    /**
     * Sets the Verimatrix Stream To Resource Mapper Path.
     *
     * @param drmVerimatrixStreamToResourceMapperPath the new Verimatrix Stream To Resource Mapper Path
     */
    public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath) {
        this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
    }

    /**
     * The list starts empty and must stay non-null, because loadXMLNode clears it and
     * saveObjectToFile sorts it.
     */
    @JsonProperty("verimatrixStreamMaps")
    @XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
    @WMSXMLList(keyName = "", keyxpath = "", xpath = "")
    protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

    /**
     * Returns the live list, so callers' changes go straight into what saveObjectToFile writes.
     */
    public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList() {
        return verimatrixStreamMapList;
    }

    /**
     * Replaces the list outright; passing null makes later load and save calls fail.
     */
    public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList) {
        this.verimatrixStreamMapList = verimatrixStreamMapList;
    }

    public VerimatrixStreamMapsConfig()
    {
        super();
    }

    public VerimatrixStreamMapsConfig(String versionName, String appName)
    {
        super(versionName, appName);
    }

    public static VerimatrixStreamMapsConfig getObjectFromREST(String server, String appName, WMSClientSecurity security) {
        return getObjectFromREST(server, appName, "", security);
    }

    /**
     * Builds the request URL from the server and application name and fetches the object through
     * the base.
     */
    public static VerimatrixStreamMapsConfig getObjectFromREST(String server, String appName, String mode, WMSClientSecurity security) {
        Map<String, String> urlParams = new HashMap<String, String>();
        urlParams.put(Severity.subSequence(-45, ""), server);
        urlParams.put(Utils.substring("", 105), appName);
        String sURL = getUrl(urlParams, VerimatrixStreamMapsConfig.class);
        if (mode != null && !mode.isEmpty()) {
            // The encoded mode is appended to the URL with nothing placed between them.
            try {
                sURL += "" +URLEncoder.encode(mode, Severity.subSequence(-48, ""));
            } catch (UnsupportedEncodingException ex) {
                // If the encoding is rejected, only a warning is logged and the request goes ahead
                // without the mode.
                log.warn(Severity.subSequence(3, "") + mode, ex);
            }
        }
        return (VerimatrixStreamMapsConfig) getObjectFromREST(sURL, VerimatrixStreamMapsConfig.class, security);
    }

    /**
     * Returns true only when the base load succeeds, a non-empty path resolves and the file exists
     * and is read fully; every other case returns false.
     */
    @Override
    public boolean loadXMLNode(Node node, String originPath) {
        boolean result = false;
        if (super.loadXMLNode(node, originPath)) {
            // Must run before expansion, since expandEnvironmentVariables resolves placeholders
            // from pathMap.
            setPathMap();
            String path = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);

            // A matching query parameter loses its first nine characters, and the rest replaces
            // the stored path field itself, so a later save writes to the overridden file too.
            if(queryParam != null &&  queryParam.toLowerCase().startsWith(Utils.substring("", 144))) {
                drmVerimatrixStreamToResourceMapperPath = queryParam.substring(9);
                path = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
            }
            // Cleared before the path is checked, so an empty path or missing file leaves the list
            // empty instead of keeping stale entries.
            verimatrixStreamMapList.clear();
            if (path != null && !path.isEmpty()) {
                try {
                    File verimatixStreamMapFile = new File(path);
                    if (verimatixStreamMapFile.exists()) {
                        // The file's last-modified time in milliseconds, as a string, becomes this
                        // object's version.
                        this.version = verimatixStreamMapFile.lastModified() + "";

                        FileInputStream fstream = new FileInputStream(path);
                        // Closing the outermost stream `in` later also closes fstream; the
                        // BufferedReader wrapping it is never closed directly.
                        DataInputStream in = new DataInputStream(fstream);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String strLine;
                        int order = 0;
                        while ((strLine = br.readLine()) != null) {
                            String[] streamMap = strLine.split("");
                            // Lines that do not split into exactly two parts are skipped silently
                            // and consume no order number.
                            if (streamMap.length == 2) {
                                // Drops the first and last character of the second part; a
                                // five-character part keeps its middle three.
                                streamMap[1] = streamMap[1].substring(1, streamMap[1].length() - 1);
                                VerimatrixStreamMapConfig verimatrixStreamMapConfig = new VerimatrixStreamMapConfig();
                                verimatrixStreamMapConfig.streamName = streamMap[0];
                                // The counter rises only for accepted lines, so the orders are 0,
                                // 1, 2 and so on with no gaps.
                                verimatrixStreamMapConfig.order = order++;

                                String[] streamSettings = streamMap[1].split("");
                                for (int i = 0; i < streamSettings.length; i++) {
                                    String[] settings = streamSettings[i].split("");
                                    if (settings.length == 2) {
                                        // Keys are lower-cased and trimmed, but values are used
                                        // untrimmed.
                                        String key = settings[0].toLowerCase().trim();
                                        try {
                                            // The three checks are independent, so an unknown key
                                            // is ignored and a repeated key is overwritten by its
                                            // last occurrence.
                                            if (key.equals(Severity.subSequence(25, "")))
                                                verimatrixStreamMapConfig.resID = settings[1];
                                            if (key.equals(Utils.substring("", 5)))
                                                verimatrixStreamMapConfig.posCount = Integer.parseInt(settings[1]);
                                            if (key.equals(Utils.substring("", 1377)))
                                                verimatrixStreamMapConfig.keyInterval = Integer.parseInt(settings[1]);
                                        }
                                        catch(NumberFormatException ex) {
                                        	// malformed numbers are skipped
                                        }
                                    }
                                }
                                // An entry is added even when none of its settings matched,
                                // leaving resID null and both numbers 0.
                                verimatrixStreamMapList.add(verimatrixStreamMapConfig);
                            }
                        }
                        in.close();
                        // Because orders were assigned in read order, this sort keeps the file's
                        // line order.
                        Collections.sort(verimatrixStreamMapList);
                        result = true;
                    }
                } catch (FileNotFoundException ex) {
                    // On a read failure the warning names the origin path and the method returns
                    // false.
                    log.warn(Utils.substring("", 92) + originPath, ex);
                } catch (IOException ex) {
                    log.warn(Severity.subSequence(160, "") + originPath, ex);
                }
            }
        }
        return result;
    }


    /**
     * Returns the response after any file writes; when only the base save succeeds, nothing is
     * written to the text file.
     */
    @Override
    protected WMSResponse saveObjectToFile(String originPath) {
        WMSResponse response = new WMSResponse();
        // In trade show mode the method reports success without saving anything, not even through
        // the base.
        if (inTradeShowMode) {
            log.warn(Utils.substring("", 23 + -16) + originPath +  Severity.subSequence(-10, ""));
            response.success = true;
            response.message = Severity.subSequence(171, "");
            return response;
        }
        // The text file is written only if the base save succeeds.
        response = super.saveObjectToFile(originPath);
        if (response.isSuccess()) {
            setPathMap();
            String path = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
            // A null saveFieldList means all fields are saved; otherwise the file is written only
            // when the list names this field.
            if (saveFieldList == null || saveFieldList.contains(Severity.subSequence(-72, ""))) {
                if (path != null && !path.isEmpty()) {
                    // Collections.sort is stable, so entries with equal order keep their list
                    // position and the file lines follow ascending order.
                    Collections.sort(verimatrixStreamMapList);
                    try {
                        // Opened with append = false, so the file is truncated and fully replaced
                        // by the current list.
                        BufferedWriter wr = new BufferedWriter(new FileWriter(new File(path), false));
                        for(VerimatrixStreamMapConfig item : verimatrixStreamMapList) {
                            String line = "";
                            line+=item.streamName;
                            line+=Severity.subSequence(63, "");
                            // Every entry writes all three values, so a null resID or a zero
                            // number is written out as is.
                            line+= Utils.substring("", 3481) + item.resID + "";
                            line+=Severity.subSequence(4, "") + item.posCount + "";
                            line+=Severity.subSequence(138, "") + item.keyInterval + "";
                            wr.write(line);
                            wr.newLine();
                        }
                        // Closing flushes the buffered lines; if an earlier write throws, the
                        // writer is left unclosed.
                        wr.close();
                        response.success = true;
                        response.message = Utils.substring("", 4);
                    }
                    catch (Exception ex) {
                        // The response keeps the success flag from the base save; only its message
                        // is replaced with the exception text.
                        response.message = ex.getMessage();
                        log.warn(Utils.substring("", 6) + path, ex);
                    }
                }
            }
        }
        return response;
    }

    /**
     * No extra validation; the base class decides.
     */
    @Override
    public boolean isValid(ConstraintValidatorContext context) {
        return super.isValid(context);
    }

    @Override
    public boolean hasWarnings() {
        return super.hasWarnings();
    }

    /**
     * Holds one line of the map file: the stream name, its position in the list and the three
     * parsed settings.
     */
    @JsonAutoDetect(JsonMethod.NONE)
    @XStreamAlias("VerimatrixStreamMap")
    @WMSConfig(xmlFilename = "")
    public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
    {
        /**
         * Excluded from XStream and has no JsonProperty, and neither loadXMLNode nor
         * saveObjectToFile sets or reads it.
         */
        @XStreamOmitField
        protected boolean removed;

        @JsonProperty("streamName")
        @XStreamAlias("StreamName")
        protected String streamName;
    	/**
    	 * Gets the Stream Name.
    	 *
    	 * @return the Stream Name
    	 */
        public String getStreamName() {
            return streamName;
        }

        /**
         * Sets the Stream Name

         * @param streamName the Stream Name
         */
        public void setStreamName(String streamName) {
            this.streamName = streamName;
        }

        /**
         * Set by loadXMLNode from the read counter, and the only key compareTo uses.
         */
        @JsonProperty("order")
        @XStreamAlias("Order")
        protected int order;
        /**
         * Gets the order.
         *
         * @return the order
         */
        public int getOrder() {
            return order;
        }

        /**
         * Sets the order.
         *
         * @param order the order
         */
        public void setOrder(int order) {
            this.order = order;
        }

        @JsonProperty("resID")
        @XStreamAlias("ResID")
        protected String resID;

        /**
         * Gets the ResID.
         *
         * @return the ResID
         */
        public String getResID() {
            return resID;
        }

        /**
         * Sets the ResID.
         *
         * @param resID the ResID
         */
        public void setResID(String resID) {
            this.resID = resID;
        }

        @JsonProperty("posCount")
        @XStreamAlias("PosCount")
        protected int posCount;

        /**
         * Gets the PosCount.
         *
         * @return the PosCount
         */
        public int getPosCount() {
            return posCount;
        }

        /**
         * Sets the PosCount.
         *
         * @param posCount the PosCount
         */
        public void setPosCount(int posCount) {
            this.posCount = posCount;
        }

        @JsonProperty("keyInterval")
        @XStreamAlias("KeyInterval")
        protected int keyInterval;

        /**
         * Gets the KeyInterval.
         *
         * @return the KeyInterval
         */
        public int getKeyInterval() {
            return keyInterval;
        }

        /**
         * Sets the KeyInterval.
         *
         * @param keyInterval the KeyInterval
         */
        public void setKeyInterval(int keyInterval) {
            this.keyInterval = keyInterval;
        }

        /**
         * Gets the removed flag
         *
         * @return the removed flag
         */
        public boolean isRemoved() {
            return removed;
        }

        /**
         * Sets the removed flag
         *
         * @param removed the removed flag
         */
        public void setRemoved(boolean removed) {
            this.removed = removed;
        }

        /**
         * Uses explicit comparisons rather than subtraction, so extreme values cannot overflow;
         * for example, orders 3 and 7 give -1, and equal orders give 0.
         */
        @Override
        public int compareTo(VerimatrixStreamMapConfig o) {
            if(this.order > o.order)
                return 1;
            if(this.order < o.order)
                return -1;
            return 0;
        }
    }

}
