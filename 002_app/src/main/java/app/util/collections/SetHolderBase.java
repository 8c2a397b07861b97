/*
 * Empty package-private abstract base class, extended by EmptySetHolder.
 */
package app.util.collections;

abstract class SetHolderBase {
}
