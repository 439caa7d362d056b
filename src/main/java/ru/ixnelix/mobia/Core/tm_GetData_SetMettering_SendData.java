/*
 * Declares an empty class with no fields or methods.
 */
package ru.ixnelix.mobia.Core;

public class tm_GetData_SetMettering_SendData {
}
