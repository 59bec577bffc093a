/*
 * Turns untrusted device XML bytes into a DOM Document, throwing DeviceXmlRejected with a short
 * reason code whenever a size, encoding or structure rule fails. The bytes are first decoded
 * strictly, using the charset picked from a byte order mark. The decoded text is then screened for
 * encoding mismatches and DTD or entity declarations before a namespace-aware SAX parser runs. The
 * SAX handler builds the DOM itself. It keeps a stack of open elements, whose top is the parent of
 * each new node, and shares element and text counters across callbacks.
 */
package media.obscured.android.data

import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Text
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

/**
 * The Nothing return type lets reject stand where a value is expected, as in the catch branch and
 * resolveEntity.
 */
private fun reject(reason: String): Nothing = throw DeviceXmlRejected(reason)

/**
 * This cap is checked on raw bytes before decoding.
 */
private const val MAX_XML_BYTES = 128 * 1024
private const val MAX_XML_ELEMENTS = 512
private const val MAX_XML_DEPTH = 24
private const val MAX_XML_ATTRIBUTES = 64
/**
 * One budget for the whole document, shared by character data and attribute values.
 */
private const val MAX_XML_TEXT_CHARS = 64 * 1024

internal fun parseBoundedDeviceXml(bytes: ByteArray): Document {
    if (bytes.isEmpty() || bytes.size > MAX_XML_BYTES) reject("xml_size_limit")

    // Pick the charset from a UTF-16 byte order mark, defaulting to UTF-8.
    val bomCharset = when {
        bytes.size >= 2 && bytes[0] == 0xff.toByte() && bytes[1] == 0xfe.toByte() -> Charsets.UTF_16LE
        bytes.size >= 2 && bytes[0] == 0xfe.toByte() && bytes[1] == 0xff.toByte() -> Charsets.UTF_16BE
        else -> Charsets.UTF_8
    }

    val text = try {
        // REPORT makes bad byte sequences throw instead of becoming replacement characters, and
        // removePrefix drops the U+FEFF that decoding keeps from the mark.
        bomCharset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
            .removePrefix("\uFEFF")
    } catch (_: CharacterCodingException) {
        reject("xml_invalid_encoding")
    }
    // BOM-less UTF-16 decodes as UTF-8 with NUL characters, so it is rejected here.
    if (text.any { it == '\u0000' }) reject("xml_unsupported_encoding")

    // The encoding named in the XML declaration must agree with the detected one.
    val declared = Regex("^<\\?xml\\s+[^?]*\\?>").find(text)?.value.orEmpty()
    // With an FF FE mark, encoding="utf-16" passes, while encoding="ISO-8859-1" in UTF-8 text
    // fails, and a missing declaration always passes.
    val declaredEncoding = Regex("encoding\\s*=\\s*['\"]([^'\"]+)['\"]")
        .find(declared)
        ?.groupValues
        ?.get(1)
        ?.uppercase()
    val expectedEncoding = if (bomCharset == Charsets.UTF_8) setOf("UTF-8", "UTF8")
    else setOf("UTF-16", bomCharset.name().uppercase())
    if (declaredEncoding != null && declaredEncoding !in expectedEncoding) reject("xml_unsupported_encoding")

    // Document type and entity declarations are never accepted.
    if (Regex("<!\\s*(DOCTYPE|ENTITY)", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
        // The scan covers all the text, so it also rejects matches inside comments or CDATA.
        reject("xml_dtd_forbidden")
    }

    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    // The stack size is the current nesting depth.
    val stack = ArrayList<Element>()
    var elements = 0
    var textChars = 0
    val handler = object : DefaultHandler() {
        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            elements += 1
            // With 24 elements open, a 25th nested start is rejected.
            if (elements > MAX_XML_ELEMENTS || stack.size >= MAX_XML_DEPTH) reject("xml_structure_limit")
            if (attributes.length > MAX_XML_ATTRIBUTES) reject("xml_attribute_limit")
            val namespace = uri.ifEmpty { null }
            // The local name is used when the parser reports no qualified name.
            val element = document.createElementNS(namespace, qName.ifEmpty { localName })
            for (index in 0 until attributes.length) {
                textChars += attributes.getValue(index).length
                if (textChars > MAX_XML_TEXT_CHARS) reject("xml_text_limit")
                val attrNamespace = attributes.getURI(index).ifEmpty { null }
                val attrName = attributes.getQName(index).ifEmpty { attributes.getLocalName(index) }
                element.setAttributeNS(attrNamespace, attrName, attributes.getValue(index))
            }
            if (stack.isEmpty()) document.appendChild(element) else stack.last().appendChild(element)
            stack.add(element)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            stack.removeAt(stack.lastIndex)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            textChars += length
            if (textChars > MAX_XML_TEXT_CHARS) reject("xml_text_limit")
            if (stack.isNotEmpty()) {
                val value = String(ch, start, length)
                val parent = stack.last()
                val last = parent.lastChild
                // The parser may split one text run across calls, so the pieces are merged into a
                // trailing Text node.
                if (last is Text) last.appendData(value) else parent.appendChild(document.createTextNode(value))
            }
        }

        // This never returns, so any external entity lookup ends the parse.
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            reject("xml_external_resource_forbidden")
        }

        override fun skippedEntity(name: String?) {
            reject("xml_entity_forbidden")
        }

        // Parse errors surface as SAXParseException rather than DeviceXmlRejected.
        override fun error(e: SAXParseException) {
            throw e
        }

        override fun fatalError(e: SAXParseException) {
            throw e
        }
    }

    val factory = SAXParserFactory.newInstance()
    factory.isNamespaceAware = true
    factory.isValidating = false
    val reader = factory.newSAXParser().xmlReader
    reader.setContentHandler(handler)
    reader.setErrorHandler(handler)
    reader.setEntityResolver(handler)
    // Parsing the decoded string bypasses the parser's own encoding detection.
    reader.parse(InputSource(StringReader(text)))

    return document
}
