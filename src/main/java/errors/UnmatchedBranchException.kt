/*
 * An unchecked exception with no message and no cause.
 */
package errors

class UnmatchedBranchException : RuntimeException()
