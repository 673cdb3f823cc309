package com.galdelia;

/**
 * コンテンツ更新の問い合わせリスナー。
 */
public interface ShouldUpdateContentsListener {
}
