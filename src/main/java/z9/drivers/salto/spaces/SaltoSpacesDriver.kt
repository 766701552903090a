package z9.drivers.salto.spaces

import z9.util.UnobfuscatedLoggerFactory

private val logger = UnobfuscatedLoggerFactory.getLogger(SaltoSpacesDriver::class.java)

/**
 * Doors are imported in pages of 1024, at most 100 pages, so an import covers at most 102400
 * doors.
 */
private const val DOOR_IMPORT_PAGE_SIZE = 1024
private const val DOOR_IMPORT_MAX_PAGES = 100
/**
 * Zones follow the same limit: 1024 per page times 100 pages, 102400 zones.
 */
private const val ZONE_IMPORT_PAGE_SIZE = 1024
private const val ZONE_IMPORT_MAX_PAGES = 100
private const val AUDIT_POLL_PAGE_SIZE = 1000
