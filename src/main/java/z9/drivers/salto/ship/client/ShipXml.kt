package z9.drivers.salto.ship.client

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/*
 * The few XML helpers that the ShIP wire shape needs: `<Name>value</Name>` elements written as
 * text, and DOM look-ups by child element name.
 */

internal fun xmlEscape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** `<name>value</name>`, or nothing when [value] is null; booleans go as 1 and 0. */
internal fun leaf(name: String, value: Any?): String = when (value) {
    // A null value leaves the element out rather than sending it empty.
    null -> ""
    is Boolean -> "<$name>${if (value) 1 else 0}</$name>"
    else -> "<$name>${xmlEscape(value.toString())}</$name>"
}

/** `<name>` around children that are already XML. */
internal fun node(name: String, vararg children: String): String = "<$name>${children.joinToString("")}</$name>"

internal fun parseXml(text: String): Element =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement

/**
 * Only direct child elements count, so text nodes and deeper descendants are skipped.
 */
internal fun Element.children(name: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

internal fun Element.child(name: String): Element? = children(name).firstOrNull()

/**
 * The text is trimmed, and an empty element gives "" rather than null.
 */
internal fun Element.text(name: String): String? = child(name)?.textContent?.trim()

/**
 * Non-numeric text throws NumberFormatException.
 */
internal fun Element.int(name: String): Int? = text(name)?.toInt()

/**
 * Any text but "1" or "true" reads as false, and a missing element gives null.
 */
internal fun Element.bool(name: String): Boolean? = text(name)?.let { it == "1" || it == "true" }

/** The [item] elements inside the wrapper element [list]. */
internal fun Element.list(list: String, item: String): List<Element> = child(list)?.children(item).orEmpty()
