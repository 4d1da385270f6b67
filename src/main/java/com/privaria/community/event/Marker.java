package com.privaria.community.event;

/**
 * 不带数据的事件标记类
 */
public class Marker
{
}
