package com.lanteza.wms.pushpublish.model;

import java.util.List;

/**
 * An HTTP push publisher that can be a member of an adaptive group or of a redundancy pair: the module
 * collects the members of each group and sends one group playlist through the first of them.
 */
public interface IPushPublishHTTPAdaptiveGroup
{
	public String getGroupId();
	public String getGroupMemberName();
	public List<String> getAdaptiveGroupItems();
	public boolean isInAdaptiveGroup();
	public boolean isInRedundancyPair();
	public boolean isSendToBackupServer();
	public String getRedundancyPairId();
	public String getPlaylistRenditionDescription();
	public String createGroupPlaylist(String groupName, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> backupGroups);
	public String sendAdaptiveGroupPlaylist(String groupName, String playlist);
}
