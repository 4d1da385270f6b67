/*
 * Wraps one Post in a public, mutable field.
 */
package com.privaria.community.event;

import com.pelvevan.vpaicloud.community.respond.Post;

/**
 * 帖子持有类
 */

public class PostHolder
{
	public Post post;

	public PostHolder(Post post)
	{
		this.post = post;
	}
}
