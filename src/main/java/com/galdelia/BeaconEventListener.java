package com.galdelia;

import com.galdelia.service.BeaconEvent;

/**
 * 監視対象のiBeaconが検出された場合に通知するインターフェースを定義します。
 *
 */
public interface BeaconEventListener {

    /**
     * 監視対象のビーコンが見つかった時に通知されます。
     * @param evt 対象のビーコン発見イベント。
     */
    public boolean targetBeaconDetected(BeaconEvent evt);

    /**
     * 対象ではないビーコンが見つかった時に通知されます。
     * @param evt 対象外のビーコン発見イベント。
     */
    public boolean nonTargetBeaconDetected(BeaconEvent evt);
}
