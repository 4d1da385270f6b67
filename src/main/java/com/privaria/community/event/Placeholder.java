package com.privaria.community.event;

/**
 * 不带数据的占位事件类
 */
public class Placeholder
{
}
