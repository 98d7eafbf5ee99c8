package com.jaltatia.mobile.hybridframework.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Reads the distribution channel from the manifest metadata rd_channel_id and rd_channel_alias.
 */
public class ChannelUtil {

	/**
	 * Returns {channel id, channel alias}, or null when no channel id is set.
	 */
	public static String[] getChannel(Context context) {
		String channelId = MetaDataUtils.getApplicationMetaData4String(context, "rd_channel_id");
		if (TextUtils.isEmpty(channelId)) {
			return null;
		}
		return new String[] { channelId, MetaDataUtils.getApplicationMetaData4String(context, "rd_channel_alias") };
	}
}
