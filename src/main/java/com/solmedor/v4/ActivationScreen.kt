/*
 * Renders a full-screen device activation card from an ActivationUiState and holds no state of its
 * own, so it redraws from whatever state is passed in. ActivationScreen normalises the status
 * string once, then uses it to pick both a title and an accent colour. That colour is shared by
 * the title and the STATUS row. The nickname is shown as a large code, and the remaining fields go
 * through InfoRow, which stacks a grey label over a bold value. Any blank field is displayed as
 * "---".
 */
package com.solmedor.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActivationScreen(
    state: ActivationUiState,
    modifier: Modifier = Modifier
) {
    // Trimming and uppercasing makes the matches below tolerant of case and padding, so " ativo "
    // matches "ATIVO". Only the two when blocks use this value. The STATUS row uppercases the raw
    // status without trimming it.
    val statusNormalized = state.status.trim().uppercase()

    // "TESTE" gets the same green as "ATIVO". Any status not listed here, a blank one included,
    // falls back to white.
    val statusColor = when (statusNormalized) {
        "ATIVO", "TESTE" -> Color(0xFF22C55E)
        "EXPIRADO" -> Color(0xFFF59E0B)
        "BLOQUEADO", "NAO_ENCONTRADO" -> Color(0xFFEF4444)
        else -> Color.White
    }

    // The keys here mirror the colour mapping above. A new status must be added to both when
    // blocks, or it gets a matching title with a white colour, or a coloured generic title.
    val titulo = when (statusNormalized) {
        "ATIVO", "TESTE" -> "ACESSO LIBERADO"
        "EXPIRADO" -> "ACESSO EXPIRADO"
        "BLOQUEADO" -> "ACESSO BLOQUEADO"
        "NAO_ENCONTRADO" -> "DISPOSITIVO NÃO ENCONTRADO"
        else -> "STATUS DO DISPOSITIVO"
    }

    // ifBlank also counts whitespace-only text as blank, so an apelido of "   " shows "---" rather
    // than empty space.
    val codigoCurto = state.apelido.ifBlank { "---" }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF061326),
                        Color(0xFF091B35),
                        Color(0xFF0C2344)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 24dp padding comes after the width in the chain, so it falls inside the 820dp. The
        // visible card surface is therefore about 772dp wide, with a transparent margin around it.
        Card(
            modifier = Modifier
                .width(820.dp)
                .padding(24.dp),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xCC0B1220)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 14.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 36.dp, vertical = 34.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = titulo,
                    color = statusColor,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(22.dp))

                Text(
                    text = "CÓDIGO",
                    color = Color(0xFFCBD5E1),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The border and background are drawn before the padding, so they cover the whole
                // box. The padding only insets the code text, by 20dp at the sides and 26dp above
                // and below.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 2.dp,
                            color = Color.White.copy(alpha = 0.18f),
                            shape = RoundedCornerShape(22.dp)
                        )
                        .background(
                            color = Color.White.copy(alpha = 0.05f),
                            shape = RoundedCornerShape(22.dp)
                        )
                        .padding(horizontal = 20.dp, vertical = 26.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = codigoCurto,
                        color = Color.White,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(26.dp))

                // This shows the untrimmed status uppercased, with "---" when blank. Its colour
                // still comes from the trimmed match, so " bloqueado" prints as " BLOQUEADO" in
                // red.
                InfoRow(
                    label = "STATUS",
                    value = state.status.ifBlank { "---" }.uppercase(),
                    valueColor = statusColor
                )

                Spacer(modifier = Modifier.height(14.dp))

                InfoRow(
                    label = "MENSAGEM",
                    value = state.mensagem.ifBlank { "---" }
                )

                Spacer(modifier = Modifier.height(14.dp))

                InfoRow(
                    label = "EXPIRA EM",
                    value = state.expiraEm.ifBlank { "---" }
                )

                Spacer(modifier = Modifier.height(14.dp))

                InfoRow(
                    label = "CONTATO",
                    value = state.contato.ifBlank { "---" }
                )

                Spacer(modifier = Modifier.height(28.dp))

                Text(
                    text = "Tire uma foto deste código e envie para ativação.",
                    color = Color(0xFFCBD5E1),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Lays out a label above its value, left-aligned across the full width. valueColor defaults to
 * white, so only callers that pass a colour, as the STATUS row does, tint the value.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
    valueColor: Color = Color.White
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = Color(0xFF94A3B8),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(4.dp))

        // The fixed 30sp line height keeps wrapped lines of a long value, such as a lengthy
        // mensagem, evenly spaced at this 24sp size.
        Text(
            text = value,
            color = valueColor,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 30.sp
        )
    }
}
