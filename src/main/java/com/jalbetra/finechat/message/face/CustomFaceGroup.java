package com.jalbetra.finechat.message.face;

/** 一组自定义表情 (CustomFaceConfig 的元素) */
public class CustomFaceGroup {
}
