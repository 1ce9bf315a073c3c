package com.xinstall.listener;

import java.util.Map;

/**
 * Handed the wake-up parameters of a link: "channelCode" and "data"; an empty map when the request
 * failed.
 */
public interface XWakeUpListener {

    void onWakeUpFinish(Map<String, String> params);
}
