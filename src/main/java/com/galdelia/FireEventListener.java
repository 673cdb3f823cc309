package com.galdelia;

import org.json.JSONObject;

/**
 * イベントが発火した場合に通知するインターフェースを定義します。
 */
public interface FireEventListener {

    /**
     * イベントが発火した時に通知されます。
     * @param event 発火したイベントのJSON
     */
    public void fireEvent(JSONObject event);
}
