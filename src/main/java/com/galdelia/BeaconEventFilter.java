package com.galdelia;

import com.galdelia.service.BeaconEvent;

/**
 * 受信したビーコンイベントを選別するインターフェースを定義します。
 */
public interface BeaconEventFilter {

    /**
     * @return イベントを残す場合はtrue、捨てる場合はfalse
     */
    public boolean filterBeaconEvent(BeaconEvent beaconEvent);
}
