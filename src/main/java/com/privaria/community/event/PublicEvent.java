package com.privaria.community.event;

/**
 * 不带数据的公共事件类
 */
public class PublicEvent
{
}
