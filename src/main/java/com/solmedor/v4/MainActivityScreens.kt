/*
 * Draws the full-screen Compose views used around device activation and voice commands: a dimmed
 * voice feedback overlay, a plain titled screen, a loading card shown while the server is queried,
 * and a status card shown while activation is pending. The two activation cards share one layout:
 * a centered dark column with a heading, a status line, a code block and the common trial and
 * voice panel from ActivationTrialAndVoiceInfo. The status card also adds label and value rows
 * built by ActivationLine. Each composable reads only its arguments and keeps no state, so the
 * caller picks which one to show and recomposes it with new values.
 */
package com.solmedor.v4

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws nothing for an empty or whitespace-only message, so a caller can pass an empty string to
 * hide the overlay. Otherwise a translucent black scrim fills the available space and centers the
 * message panel on it.
 */
@Composable
fun VoiceFeedbackOverlay(message: String) {
    if (message.isBlank()) return

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000)),
        contentAlignment = Alignment.Center
    ) {
        // The order of modifiers matters here. The first 28.dp is an outer margin that stays
        // transparent. The rounded dark panel is drawn inside that margin, and the second padding
        // spaces the text from the panel edges.
        Column(
            modifier = Modifier
                .padding(28.dp)
                .background(
                    color = Color(0xEE101720),
                    shape = RoundedCornerShape(22.dp)
                )
                .padding(horizontal = 34.dp, vertical = 26.dp),

            verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Fills the space in black and centers the title in large white text, with no other content.
 */
@Composable
fun PlaceholderScreen(title: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 28.sp
        )
    }
}



@Composable
fun ActivationLoadingScreen(
    deviceId: String,
    apelido: String
) {
    // The shown code is the trimmed apelido. A blank value such as "  " trims to "" and shows
    // GERANDO... in its place.
    val codigoMostrado = apelido.trim()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B1020)),
        contentAlignment = Alignment.Center
    ) {
        // The card color is applied between the two paddings. It fills only the area inside the
        // 32.dp outer margin, and the 24.dp inner padding insets the content from the card edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp)
                .background(Color(0xFF121A2F))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "ZTV PLAY",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = "CONSULTANDO SERVIDOR",
                color = Color(0xFF39FF14),
                fontSize = 20.sp
            )

            Spacer(modifier = Modifier.height(30.dp))

            Text(
                text = "CÓDIGO",
                color = Color(0xFFB8CAE3),
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = if (codigoMostrado.isNotBlank()) codigoMostrado else "GERANDO...",
                color = Color.White,
                fontSize = 32.sp
            )

            Spacer(modifier = Modifier.height(22.dp))


            // This is the same panel the status screen shows, so an edit to it changes both
            // screens.
            ActivationTrialAndVoiceInfo()

            Spacer(modifier = Modifier.height(22.dp))

            CircularProgressIndicator(color = Color.White)
        }
    }
}

@Composable
fun ActivationBlockedScreen(
    deviceId: String,
    apelido: String,
    status: String,
    message: String,
    serverUrl: String,
    username: String,
    password: String,
    expiresAt: String,
    contato: String
) {
    // The status text is displayed as given, but its color is chosen from the upper-cased form.
    // For example, "teste" and "TESTE" both turn green.
    val statusUpper = status.uppercase()

    // Green for ATIVO and TESTE, red for the five listed failure states, and yellow for anything
    // else, including an empty or unknown status.
    val statusColor = when (statusUpper) {
        "ATIVO", "TESTE" -> Color(0xFF39FF14)
        "BLOQUEADO", "VENCIDO", "EXPIRADO", "NAO_ENCONTRADO", "OFFLINE" -> Color(0xFFFF4D4F)
        else -> Color(0xFFFFD54F)
    }

    // Here the fallback is applied up front with ifBlank, so a blank or whitespace-only apelido
    // shows AGUARDANDO... in the code slot.
    val codigoMostrado = apelido.trim().ifBlank { "AGUARDANDO..." }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B1020)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .background(Color(0xFF121A2F))
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "ZTV PLAY",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(20.dp))

            Text(
                text = status,
                color = statusColor,
                fontSize = 20.sp
            )

            Spacer(modifier = Modifier.height(30.dp))

            Text(
                text = "CÓDIGO",
                color = Color(0xFFB8CAE3),
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = codigoMostrado,
                color = Color.White,
                fontSize = 36.sp
            )

            Spacer(modifier = Modifier.height(22.dp))

            ActivationTrialAndVoiceInfo()

            Spacer(modifier = Modifier.height(22.dp))

            // Blank message and expiry values get fallbacks, so each row always shows a visible
            // value: "Aguardando..." and "--".
            ActivationLine("Mensagem", message.ifBlank { "Aguardando..." })
            ActivationLine("Expira", expiresAt.ifBlank { "--" })


            Spacer(modifier = Modifier.height(22.dp))

            Text(
                text = "AGUARDANDO ATIVAÇÃO...",
                color = Color(0xFFB8CAE3),
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Static panel with the trial offer and the voice-command help text. It takes no arguments, so its
 * wording changes only by editing it here. The rounded background is drawn before the padding,
 * which keeps the text inside the rounded box.
 */
@Composable
private fun ActivationTrialAndVoiceInfo() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0E1629), RoundedCornerShape(18.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "✓ 7 DIAS GRÁTIS PARA TESTE",
            color = Color(0xFF39FF14),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Após esse período, será necessária a ativação da licença.",
            color = Color(0xFFB8CAE3),
            fontSize = 15.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "CONTROLE POR VOZ",
            color = Color(0xFF4FC3F7),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "Veja o vídeo com os comandos em:",
            color = Color(0xFFB8CAE3),
            fontSize = 15.sp
        )

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = "streamapp.example",
            color = Color(0xFFFFD54F),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shows one centered pair, a small muted label above a larger white value. The 6.dp vertical
 * padding separates rows stacked one after another.
 */
@Composable
private fun ActivationLine(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color(0xFFB8CAE3),
            fontSize = 13.sp
        )

        Spacer(modifier = Modifier.height(2.dp))

        Text(
            text = value,
            color = Color.White,
            fontSize = 16.sp
        )
    }
}
