/*
 * EventManager.scanEventDefinition calls onEvent once for each definition that evaluates true for
 * a beacon event.
 */
package com.galdelia.service;

/**
 * EventManagerが条件を満たしたイベントを渡すインターフェースを定義します。
 */
public interface FireEventListener {

    public void onEvent(BeaconEvent beaconEvent, Event event);
}
