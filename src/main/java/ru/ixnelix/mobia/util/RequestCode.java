/*
 * Empty class in the util package with no fields or methods.
 */
package ru.ixnelix.mobia.util;

public class RequestCode {
}
