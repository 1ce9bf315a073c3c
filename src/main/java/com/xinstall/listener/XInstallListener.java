package com.xinstall.listener;

import java.util.Map;

/**
 * Handed the install parameters: "channelCode" and "data"; an empty map when the request failed.
 */
public interface XInstallListener {

    void onInstallFinish(Map<String, String> params);
}
