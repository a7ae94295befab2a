/*
 * Stand-in for the image library's controller builder base, which no registry serves under this
 * name.
 */
package com.facebook.drawee.c;

public abstract class b_2 {
    /** Whether the view keeps its shown image until the new one has loaded. */
    public boolean d = true;
}
