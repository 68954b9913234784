/*
 * A class with no state or methods.
 */
package guards

class SharedMutex
