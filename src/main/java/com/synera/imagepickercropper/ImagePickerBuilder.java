/*
 * Declares the public class ImagePickerBuilder, which has no members.
 */
package com.synera.imagepickercropper;

public class ImagePickerBuilder {
}
