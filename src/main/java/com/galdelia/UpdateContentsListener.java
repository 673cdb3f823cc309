package com.galdelia;

/**
 * コンテンツ更新のリスナー。
 */
public interface UpdateContentsListener {
}
