package com.privaria.community.event;

/**
 * A public event without data; RemoteGalleryView subscribes to it.
 */
public class PublicEvent
{
}
