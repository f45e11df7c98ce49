package ir.callarex.app.midgard

internal suspend fun MidgardPhaseOneActivity.runCompletePhaseTwoWorldWitness(claimToken: String?) {
  var token = claimToken
  // Without a claim token, refresh the status to pick one up from the server or the store.
  if (token.isNullOrBlank()) {
    repository.status().onSuccess { response ->
      lastResponse = response
      token = response.phase2?.claim_token ?: store.phase2ClaimToken
    }
  }
  // Copied to a val because token is a var changed inside a lambda, so it cannot be smart-cast.
  val readyToken = token
  // Also reached when the status refresh failed, since token then stays blank.
  if (readyToken.isNullOrBlank()) {
    showError("مهر یکبارمصرف شاهد دریافت نشد؛ دوباره وضعیت را تازه‌سازی کن.")
    setBusy(false)
    return
  }
  repository.completePhase2WorldWitness(readyToken).onSuccess { response ->
    lastResponse = response
    showPhaseTwo(response)
  }.onFailure { error ->
    showError(error.message ?: "ثبت شاهد جهان انجام نشد.")
  }
  // Runs after both success and failure, so the busy state is cleared.
  setBusy(false)
}
