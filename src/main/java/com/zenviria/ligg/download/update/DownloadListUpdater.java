/*
 * A one-line relay: the message number goes unchanged to BroAct.sendMessage.
 */
package com.zenviria.ligg.download.update;

import com.zenviria.ligg.bror.acty.BroAct;

/**
 * Tells the browser screen that the download lists changed.
 */
public class DownloadListUpdater {

    public static void update(int message) {
        BroAct.sendMessage(message);
    }
}
