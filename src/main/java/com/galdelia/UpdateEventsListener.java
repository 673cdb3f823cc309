package com.galdelia;

/**
 * イベント情報の更新状況を通知するインターフェースを定義します。
 */
public interface UpdateEventsListener {

    /**
     * イベント情報の読み込みが進んだ時に通知されます。
     */
    public void onProgress(int current, int total);

    /**
     * 更新が終了した時に通知されます。成功時のコードは0です。
     */
    public void onFinished(JBCPException e);
}
