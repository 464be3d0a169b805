/*
 * Immutable activation screen state whose five text fields all default to empty strings.
 */
package com.solmedor.v4

data class ActivationUiState(
    val status: String = "",
    val mensagem: String = "",
    val apelido: String = "",
    val expiraEm: String = "",
    val contato: String = "",
)
