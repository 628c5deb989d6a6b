package com.lorverix.kadeai.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lorverix.kadeai.net.Api
import com.lorverix.kadeai.voice.CharacterFace
import com.lorverix.kadeai.voice.CharacterMotion
import com.lorverix.kadeai.voice.CharacterPresentation
import com.lorverix.kadeai.voice.VoicePlayer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Shipped sheet geometry: a 1254px-wide sheet of 3x3 panels, 414 units wide on a 420 pitch.
private const val PANEL = 414f
private const val PITCH = 420f
/**
 * Two pitches plus one panel span the sheet exactly: 2 × 420 + 414 = 1254, leaving a 6-unit gutter
 * between panels.
 */
private const val SHEET = 1254f

// The agent's portrait: an animated face rig driven by the voice player, else the
// fetched portrait image, else the name's initial.
@Composable
fun CharacterPortrait(
    agentId: String?,
    name: String,
    speaking: Boolean,
    player: VoicePlayer?,
    large: Boolean = false,
    portraitSize: Dp = 160.dp,
    /* Injection seams: the defaults read the live player, the server and the
       system clock. */
    currentPresentation: () -> CharacterPresentation = {
        player?.characterPresentation() ?: CharacterPresentation.IDLE
    },
    loadPortrait: suspend (String) -> Pair<String, ByteArray>? = { Api.characterPortrait(it) },
    characterLevel: () -> Double = { player?.characterLevel() ?: 0.0 },
    nanoClock: () -> Long = { System.nanoTime() },
) {
    // A user-chosen appearance switch: no portrait rendered, no portrait fetched.
    if (rememberAppearancePreference("hideVoicePortraits").value) return
    // No agent id → nothing at all.
    if (agentId == null) return
    val context = LocalContext.current
    // Whether face motion is enabled in the appearance settings.
    val faceMotion = LocalKadeFaceMotion.current
    // Portrait fetched through loadPortrait; null until loaded, the initial shows meanwhile.
    val portrait = remember(agentId) { mutableStateOf<Pair<String?, Bitmap>?>(null) }
    // Keyed on agentId only, so a new agent cancels the previous load. A changed loadPortrait
    // lambda does not restart it.
    LaunchedEffect(agentId) {
        // Decode off main, sampled down towards 768px; images above 8192px are refused.
        try {
            val (_, bytes) = loadPortrait(agentId) ?: return@LaunchedEffect
            val bmp = withContext(Dispatchers.Default) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // A header that fails to decode leaves the bounds at zero or below, so corrupt
                // bytes are refused here too.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
                    null
                } else {
                    val target = 768
                    BitmapFactory.decodeByteArray(
                        bytes, 0, bytes.size,
                        BitmapFactory.Options().apply {
                            // Example: 3000px → 3000 / 768 = 3. BitmapFactory rounds the sample
                            // size down to a power of two, so the image decodes at 1500px.
                            inSampleSize = (maxOf(bounds.outWidth, bounds.outHeight) / target).coerceAtLeast(1)
                        },
                    )
                }
            }
            // The avatar's file path (from the companion list, for a companion with a rig) is kept
            // with the bitmap because the rig check reads it through `portrait.value?.first`.
            val avatar = FaceRig.forAgent(agentId)?.let { MainAgent.roster().firstOrNull { a -> a.id == agentId }?.avatarUrl }
            if (bmp != null) portrait.value = avatar to bmp
        } catch (ce: CancellationException) {
            // Without this rethrow, the Exception catch below would swallow the cancellation when
            // the agent changes or the portrait leaves composition.
            throw ce // never mask cancellation
        } catch (_: Exception) {
            // stays on the initial fallback
        }
    }

    // A face rig only when the agent has one and its motion data is prepared for
    // the current portrait's avatar file.
    val rig = FaceRig.forAgent(agentId)
        ?.takeIf { CharacterMotion.prepared(agentId, portrait.value?.first) }
    // The three face sheets of the rig, decoded off the main thread.
    val sheets by produceState<Triple<Bitmap, Bitmap, Bitmap>?>(null, rig) {
        // With no rig the sheets stay null and drawing falls back to the fetched portrait.
        value = rig?.let {
            withContext(Dispatchers.Default) {
                try {
                    Triple(
                        BitmapFactory.decodeResource(context.resources, it.faces),
                        BitmapFactory.decodeResource(context.resources, it.mouths),
                        BitmapFactory.decodeResource(context.resources, it.nuance),
                    )
                } catch (_: Throwable) { null } // a missing sheet must not crash the call
            }
        }
    }
    // Animate only while speaking or shown large, and only when face motion is enabled.
    val animate = faceMotion && (speaking || large)
    // Frame clock read by the Canvas to trigger redraws.
    val clock = remember { mutableLongStateOf(System.nanoTime()) }
    // About 24fps while speaking, 12fps otherwise.
    LaunchedEffect(animate, speaking) {
        // The loop stops once animate turns false. The keys restart it with the new frame rate
        // when speaking changes.
        while (animate && isActive) {
            clock.longValue = System.nanoTime()
            delay(if (speaking) 42L else 83L)
        }
    }
    // Expression cross-fade state, kept per agent.
    val dissolve = remember(agentId) { FaceDissolve() }

    val primary = MaterialTheme.colorScheme.primary
    val haloColor = primary.copy(alpha = 0.08f).toArgb()

    val pad = if (large) 14.dp else 0.dp
    // Decorative: hidden from accessibility services.
    Box(
        modifier = Modifier.padding(pad).size(portraitSize + 12.dp)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Draw whenever either source exists: the rig's sheets or the fetched portrait.
        val hero = portrait.value?.second
        if (sheets != null || hero != null) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Reading the clock here makes each tick redraw only the Canvas and does not
                // recompose the portrait.
                clock.longValue // the only per-frame state read → paint-phase invalidation
                val nowNanos = nanoClock()
                val now = nowNanos / 1e9
                // When not animating, the pose is computed from IDLE at level zero, so the face
                // rests.
                val presentation = if (animate) currentPresentation()
                    else CharacterPresentation.IDLE
                val pose = CharacterMotion.pose(
                    id = agentId,
                    seconds = now,
                    level = if (animate && speaking) characterLevel() else 0.0,
                    active = animate,
                    presentation = presentation,
                )
                val c = drawContext.canvas.nativeCanvas
                val s = size.minDimension
                // The mouth opens only while animating and speaking.
                val mouth = if (animate && speaking) pose.mouth else 0f
                // Soft primary-tinted backdrop behind the portrait.
                c.drawRoundRect(RectF(0f, 0f, s, s), 24.dp.toPx(), 24.dp.toPx(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = haloColor })
                if (large) {
                    // Accent ring on the large portrait; while speaking its width and
                    // opacity follow the mouth.
                    val ringColor = primary.copy(alpha = if (speaking) 0.45f + 0.55f * mouth else 0.2f).toArgb()
                    // Example: mouth 0.5 gives a width of 8.5 × density px and a ring alpha of
                    // 0.45 + 0.275 = 0.725.
                    val ringWidth = if (speaking) 4f + 9f * mouth else 2f
                    c.drawRoundRect(
                        RectF(1f, 1f, s - 1f, s - 1f), 24.dp.toPx() + 2.dp.toPx(), 24.dp.toPx() + 2.dp.toPx(),
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            style = Paint.Style.STROKE; color = ringColor; strokeWidth = ringWidth * density
                        },
                    )
                }
                // The portrait squircle, clipped and moved by the pose.
                val pad6 = 6.dp.toPx(); val inner = s - 2 * pad6
                // Motion is exaggerated for the large portrait.
                val motionScale = if (large) 1.6f else 1f
                // Shared bitmap paint for all portrait layers.
                val face = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                // The clip is set before the pose transforms, so the squircle stays fixed while
                // the face rotates, lifts and scales inside it.
                c.save()
                c.clipPath(Path().apply { addRoundRect(RectF(pad6, pad6, pad6 + inner, pad6 + inner), 22.dp.toPx(), 22.dp.toPx(), Path.Direction.CW) })
                c.rotate(pose.tilt * motionScale, s / 2, s / 2)
                // Lift is multiplied by density, so it moves in dp rather than raw pixels.
                c.translate(0f, pose.lift * motionScale * density)
                c.scale(pose.scale, pose.scale, s / 2, s / 2)
                // Shifting by the padding last lets the panels draw from (0, 0) at `inner` size.
                c.translate(pad6, pad6)
                val triple = sheets
                if (triple != null && rig != null) {
                    val (eyes, mouths, nuance) = triple
                    // 1. Neutral base every frame.
                    drawPanel(c, eyes, CharacterFace.NEUTRAL.panel, null, 0f, inner, 1f, face)
                    // 2. The dissolve: fading expression layers over the base.
                    dissolve.update(presentation.face, nowNanos)
                    for ((expr, alpha) in dissolve.layers(nowNanos)) {
                        // Neutral is already drawn as the base, and zero-alpha layers would only
                        // cost a saveLayer.
                        if (expr == CharacterFace.NEUTRAL || alpha <= 0f) continue
                        // Panels from 9 on live on the nuance sheet.
                        val plate = if (expr.panel < 9) eyes else nuance
                        val index = if (expr.panel < 9) expr.panel else expr.panel - 8
                        drawPanel(c, plate, index, rig.face, 0.72f, inner, alpha, face)
                    }
                    // 3. The live viseme as a feathered mouth crop.
                    if (pose.viseme in 1..8 && presentation.face != CharacterFace.LAUGH) {
                        drawPanel(c, mouths, pose.viseme, rig.mouth, 0.5f, inner, 1f, face)
                    }
                    // 4. The blink as the closed-eye panel.
                    val blink = CharacterMotion.blend(pose.blink)
                    if (blink > 0f) {
                        drawPanel(c, eyes, CharacterFace.CLOSED.panel, rig.eyes, 0.6f, inner, blink, face)
                    }
                } else if (hero != null) {
                    // Centered square crop of the fetched portrait.
                    val crop = Rect(
                        (hero.width - Math.min(hero.width, hero.height)) / 2,
                        (hero.height - Math.min(hero.width, hero.height)) / 2,
                        (hero.width + Math.min(hero.width, hero.height)) / 2,
                        (hero.height + Math.min(hero.width, hero.height)) / 2,
                    )
                    // Example: 1200×800 crops to (200, 0)–(1000, 800), the centered 800px square.
                    c.drawBitmap(hero, crop, RectF(0f, 0f, inner, inner), face)
                }
                // Pairs with the save above and drops the clip and transforms before the next
                // frame.
                c.restore()
            }
        } else {
            // No portrait: a rounded-square placeholder bearing the speaker's initial.
            Surface(
                modifier = Modifier.size(portraitSize).clip(RoundedCornerShape(22.dp)),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // An empty name shows an empty placeholder.
                    Text(text = name.take(1), style = MaterialTheme.typography.displayLarge)
                }
            }
        }
    }
}

/// Draws one panel of a 3x3 sheet into a `side`-sized square. `region` crops the
/// panel in fractions and is feathered by a radial mask whose solid core ends at
/// `inner`; a null region draws the whole panel.
private fun drawPanel(
    canvas: android.graphics.Canvas,
    sheet: Bitmap,
    index: Int,
    region: RectF?,
    inner: Float,
    side: Float,
    opacity: Float,
    paint: Paint,
) {
    // Example: a 2508px-wide sheet gives unit 2, so panel 4 (row 1, column 1) starts at 420 units
    // and its full source rect is (840, 840)–(1668, 1668).
    val unit = sheet.width / SHEET // source pixels per sheet unit
    val baseX = (index % 3) * PITCH
    val baseY = (index / 3) * PITCH
    val clip = region ?: RectF(0f, 0f, 1f, 1f)
    val src = Rect(
        ((clip.left * PANEL + baseX) * unit).toInt(), ((clip.top * PANEL + baseY) * unit).toInt(),
        ((baseX + clip.right * PANEL) * unit).toInt(), ((baseY + clip.bottom * PANEL) * unit).toInt(),
    )
    val dest = RectF(
        clip.left * side, clip.top * side,
        clip.right * side, clip.bottom * side,
    )
    if (region == null) {
        paint.alpha = (opacity * 255).toInt()
        canvas.drawBitmap(sheet, src, dest, paint)
        // The paint is shared by every layer, so its alpha must go back to opaque or the next
        // panel would inherit this fade.
        paint.alpha = 255
        return
    }
    // Feathered crop: composite inside an offscreen layer at the given opacity,
    // carving the soft border with a DST_IN radial gradient.
    val masked = Paint().apply { alpha = (opacity.coerceIn(0f, 1f) * 255).toInt() }
    // The layer is bounded to dest, so the mask cannot erase layers drawn earlier outside the
    // crop.
    val layer = canvas.saveLayer(dest, masked)
    canvas.drawBitmap(sheet, src, dest, paint)
    canvas.drawRect(
        dest,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The unit-radius mask stays opaque out to radius `inner` and fades to transparent at
            // 1. CLAMP keeps everything past the ellipse, including the dest corners, fully
            // transparent.
            shader = RadialGradient(
                0f, 0f, 1f,
                intArrayOf(0xFF000000.toInt(), 0xFF000000.toInt(), 0x00000000),
                floatArrayOf(0f, inner, 1f),
                Shader.TileMode.CLAMP,
            ).apply {
                // Unit radius scaled to the dest ellipse.
                setLocalMatrix(Matrix().apply {
                    // Scale before translate, so the unit circle becomes the ellipse inscribed in
                    // dest rather than a shifted circle.
                    setScale(dest.width() / 2f, dest.height() / 2f)
                    postTranslate(dest.centerX(), dest.centerY())
                })
            }
            // DST_IN keeps the already drawn panel pixels only where the mask is opaque, which
            // carves the soft border.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        },
    )
    // Restoring the layer composites it at the `masked` alpha, so opacity applies once to the
    // feathered result.
    canvas.restoreToCount(layer)
}
