package app.dispatch

enum class CreationState { PENDING, CREATING, CREATED }

/** Orders creation; a handler built from it tracks the CreationState. */
class ConcurrentSequencer
