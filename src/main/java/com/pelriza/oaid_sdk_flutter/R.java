package com.pelriza.oaid_sdk_flutter;

/**
 * 资源引用类（占位）
 * 
 * 当前不需要任何资源。
 */
public final class R {
  private R() {
    // 工具类不应被实例化
  }
}
