// Part of the stand-in for the Obscured media server, written from the Android client's calls
// alone: the media folder read as a catalogue, logical folders and playlists, and a sample folder.
package media.obscured.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

private val videoTypes = mapOf(
    "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime", "mkv" to "video/x-matroska",
    "webm" to "video/webm", "avi" to "video/x-msvideo", "ts" to "video/mp2t",
)
private val imageTypes = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg")
private val sidecar = Regex(".+\\.(thumb|frame-[0-9]+)\\.(png|jpe?g)", RegexOption.IGNORE_CASE)

/**
 * One media file. A video `B.mp4` takes from its folder: `B.thumb.png` (frame 0), `B.frame-1.png`,
 * `B.frame-2.png`… (frames 1, 2…; .jpg/.jpeg also accepted) and subtitles `B.vtt` and `B.<label>.vtt`.
 * An image is its own thumbnail.
 */
class MediaItem(val id: String, val rel: String, val file: File, val mimeType: String, val frames: List<File?>, val subtitles: List<File>) {
    val isVideo get() = mimeType.startsWith("video/")
    val ext get() = file.extension.lowercase()
    val folder get() = rel.substringBeforeLast('/', "")
}

class Playlist(val id: String, val name: String, val itemIds: List<String>, val modified: Long)

class Library(val root: File) {
    val items: List<MediaItem>
    val byId: Map<String, MediaItem>
    val folders: List<String>
    val playlists: List<Playlist>

    init {
        val files = root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && !it.name.startsWith(".") }.toList()
        items = files.filter { !sidecar.matches(it.name) && (videoTypes[it.ext()] ?: imageTypes[it.ext()]) != null }
            .map { file ->
                val rel = file.relativeTo(root).invariantSeparatorsPath
                val mime = videoTypes[file.ext()] ?: imageTypes.getValue(file.ext())
                val base = file.nameWithoutExtension
                val dir = file.parentFile
                fun image(name: String) = listOf("png", "jpg", "jpeg").map { File(dir, "$name.$it") }.firstOrNull { it.isFile }
                val frames = if (mime.startsWith("image/")) listOf(file)
                else listOf(image("$base.thumb")) + generateSequence(1) { it + 1 }.map { image("$base.frame-$it") }.takeWhile { it != null }
                val subtitles = dir.listFiles().orEmpty()
                    .filter { it.name.startsWith("$base.") && it.name.endsWith(".vtt") && '.' !in it.name.removePrefix("$base.").removeSuffix("vtt").dropLast(1) }
                    .sortedBy { it.name }
                MediaItem(idOf("media:$rel"), rel, file, mime, frames, subtitles)
            }.sortedBy { it.rel }
        byId = items.associateBy { it.id }
        folders = (listOf("") + root.walkTopDown().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isDirectory && it != root }.map { it.relativeTo(root).invariantSeparatorsPath }).sorted()
        val byRel = items.associateBy { it.rel }
        playlists = files.filter { it.ext() == "m3u" || it.ext() == "m3u8" }.sortedBy { it.path }.map { list ->
            val ids = list.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.mapNotNull {
                byRel[File(list.parentFile, it).normalize().relativeToOrNull(root)?.invariantSeparatorsPath]?.id
            }
            Playlist(idOf("playlist:" + list.relativeTo(root).invariantSeparatorsPath), list.nameWithoutExtension, ids, list.lastModified())
        }
    }

    /** The logical folders: one per directory, the media folder itself as the root. */
    fun folderJson() = folders.map { dir ->
        val inside = items.filter { dir == "" || it.rel.startsWith("$dir/") }
        val direct = items.filter { it.folder == dir }
        mapOf(
            "id" to idOf("folder:$dir"), "parentId" to if (dir == "") "" else idOf("folder:" + dir.substringBeforeLast('/', "")),
            "name" to if (dir == "") root.name else dir.substringAfterLast('/'), "fileCount" to inside.size,
            "directFileCount" to direct.size, "mediaIds" to direct.map { it.id }, "root" to (dir == ""),
        )
    }

    private fun File.ext() = extension.lowercase()
}

/**
 * Writes a tiny sample media folder: two videos (a few KB of filler bytes), one with a thumbnail, two
 * preview frames and a .vtt; a subfolder with two PNG images and a video; and a playlist.
 */
fun writeSampleMedia(dir: File) {
    fun png(file: File, color: Color) {
        file.parentFile.mkdirs()
        val image = BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, 16, 9); dispose() }
        ImageIO.write(image, "png", file)
    }
    fun video(file: File, size: Int) {
        file.parentFile.mkdirs()
        file.writeBytes(ByteArray(size) { (it * 31 + size).toByte() })
    }
    video(File(dir, "Sample Clip.mp4"), 8192)
    png(File(dir, "Sample Clip.thumb.png"), Color.DARK_GRAY)
    png(File(dir, "Sample Clip.frame-1.png"), Color.RED)
    png(File(dir, "Sample Clip.frame-2.png"), Color.GREEN)
    File(dir, "Sample Clip.vtt").writeText("WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nHello from the stand-in.\n")
    video(File(dir, "Holiday/Beach Walk.mp4"), 4096)
    png(File(dir, "Holiday/Beach.png"), Color.ORANGE)
    png(File(dir, "Holiday/Sunset.png"), Color.MAGENTA)
    File(dir, "Favourites.m3u").writeText("#EXTM3U\nSample Clip.mp4\nHoliday/Beach Walk.mp4\n")
}
