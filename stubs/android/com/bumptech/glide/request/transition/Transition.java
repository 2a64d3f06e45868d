/*
 * Stand-in for Glide's Transition (see com/bumptech/glide/Glide.java): resources are shown without
 * an animation, so none is ever passed.
 */
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
