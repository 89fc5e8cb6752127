package app.host.acquisition

/** A prospect with this domain is already registered. */
class DuplicateProspectException(message: String) : IllegalStateException(message)

/** No prospect has this id. */
class UnknownProspect(val prospectId: String) : NoSuchElementException("unknown prospect: $prospectId")

/** A pipeline move is not allowed. */
class PipelineException(message: String) : IllegalStateException(message)
