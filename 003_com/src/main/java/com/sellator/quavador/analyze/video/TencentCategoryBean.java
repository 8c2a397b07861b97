/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.sellator.quavador.analyze.video;

public class TencentCategoryBean {
}
