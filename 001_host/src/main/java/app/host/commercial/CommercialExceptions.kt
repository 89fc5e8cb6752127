package app.host.commercial

/** Payment evidence was offered where the environment does not accept it. */
class PaymentEvidencePolicyException(message: String) : IllegalStateException(message)

/** No proof gate has this id. */
class UnknownProofGate(val gateId: String) : NoSuchElementException("unknown proof gate: $gateId")

/** A proof-gate change broke a "no proof without evidence" rule. */
class ProofGateException(message: String) : IllegalStateException(message)

/** No commercial record of this kind has this id (for this tenant). */
class UnknownCommercialRecord(val kind: String, val id: String) : NoSuchElementException("unknown $kind: $id")

/** A value promotion was denied. */
class ValuePromotionException(message: String) : IllegalStateException(message)
