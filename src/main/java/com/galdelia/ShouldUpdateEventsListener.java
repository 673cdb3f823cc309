package com.galdelia;

import java.util.Map;

/**
 * イベント情報を取得するかをアプリに問い合わせるインターフェースを定義します。
 */
public interface ShouldUpdateEventsListener {

    /**
     * @param info "lastUpdatedAt" と "alreadyNewest"
     * @return 取得する場合はtrue
     */
    public boolean shouldUpdate(Map<String, Object> info);
}
