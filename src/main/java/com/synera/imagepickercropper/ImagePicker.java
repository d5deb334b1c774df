/*
 * Declares the public class ImagePicker, which has no members.
 */
package com.synera.imagepickercropper;

public class ImagePicker
{
}
