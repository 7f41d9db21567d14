/*
 * Holds the process-wide list of groups in a static field and serves lookups and read/write checks
 * against it. The list is filled lazily: getGroup calls loadGroups when the list is empty, and
 * loadGroups appends three built-in groups with their access strings. Static CanRead and CanWrite
 * find a group by name and pass the check to that GroupConfig's own methods.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase {

    @JsonProperty("groups")
    @XStreamImplicit(itemFieldName = "Group")
    public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

    @XStreamOmitField
    protected static long staticVersion = 0;

    public GroupsConfig() {
    }

    public List<GroupConfig> getGroups() {
        return (groups);
    }

    public void setGroups(List<GroupConfig> groups) {
        GroupsConfig.groups = groups;
    }

    public boolean loadObject() {
        return (loadGroups());
    }

    /**
     * Appends without clearing, so each call, including each loadObject call, adds another three
     * groups. getGroup still returns the first group of a given name, so lookups give the same
     * result.
     */
    public static boolean loadGroups() {
        boolean isOK = true;
        GroupConfig groupConfig = null;

        groupConfig = new GroupConfig();
        groupConfig.name = Severity.subSequence(41 + 73, "");
        groupConfig.accessList.add(Severity.subSequence(345 / 113, ""));
        groups.add(groupConfig);

        groupConfig = new GroupConfig();
        groupConfig.name = Utils.substring("", -39 + 56);
        groupConfig.accessList.add(Severity.subSequence(21 * 59, ""));
        groups.add(groupConfig);

        groupConfig = new GroupConfig();
        groupConfig.name = Utils.substring("", 31 - -63);
        groupConfig.accessList.add(Severity.subSequence(25 * 51, ""));
        groupConfig.accessList.add(Severity.subSequence(90 - 11, ""));
        groupConfig.accessList.add(Utils.substring("", 15 * 63));
        groups.add(groupConfig);

        return (isOK);
    }

    public static GroupConfig getGroup(String groupName) {
        GroupConfig foundGroup = null;

        // Loads on the first lookup; after that the list is reloaded only if it becomes empty
        // again.
        if (groups == null || groups.size() == 0)
            loadGroups();

        for (GroupConfig group : groups) {
            // Linear scan that returns the first exact, case-sensitive name match, or null if
            // there is none.
            if (group.getName().equals(groupName)) {
                foundGroup = group;
                break;
            }
        }
        return (foundGroup);
    }

    public static boolean CanRead(String groupName, String uri) {
        boolean allowed = false;
        // A null group name or an unknown group gives false instead of an exception.
        if (groupName != null) {
            GroupConfig groupConfig = getGroup(groupName);
            if (groupConfig != null)
                allowed = groupConfig.CanRead(uri);
        }
        return (allowed);
    }

    public static boolean CanWrite(String groupName, String uri) {
        boolean allowed = false;
        if (groupName != null) {
            GroupConfig groupConfig = getGroup(groupName);
            if (groupConfig != null)
                allowed = groupConfig.CanWrite(uri);
        }
        return (allowed);
    }

    public static GroupsConfig getObjectFromREST(String serverId, WMSClientSecurity wmsClientSecurity) {
        // Same fetch pattern as GroupConfig.getObjectFromREST, but keyed by server id instead of
        // group name.
        return (GroupsConfig) getObjectFromREST(getUrl(Utils.substring("", -53 - -50), serverId, GroupsConfig.class), GroupsConfig.class, wmsClientSecurity);
    }
}
