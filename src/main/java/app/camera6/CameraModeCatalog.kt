/*
 * Holds the built-in catalog of camera modes and the live list of modes the camera offers, which a
 * server response can reshape. Built-in definitions are fixed. applyRemoteFilters overlays display
 * fields from the response onto them, picks the enabled ones in server order, and swaps in a new
 * lookup map and active list. findFilter resolves any id, runtime code or legacy alias through
 * that map. findActiveFilter and defaultFilter only consider the active list. resolveFilter turns
 * a chosen definition into runtime state with a starting output ratio and LUT.
 */
package app.camera6

import ai.ellalin.network.camera.CameraFiltersResponse
import app.util.Logger
import app.album2.CameraUtils

object CameraModeCatalog {
    /**
     * Keys are compared after findFilter trims and lowercases its input, and each value is a
     * runtimeCode of a built-in mode, so an old key such as "nt16" reaches the cm_006 definition
     * through filterIndex.
     */
    val LEGACY_ID_ALIASES = mapOf(
        "fxnr" to "fujir",
        "grdr" to "streetr",
        "nt16" to "muse",
        "instc" to "happy"
    )

    /**
     * The response can only restyle these entries. An id from the server that is not listed here
     * is dropped, so runtimeCode, postProcess, preCapture, LUTs and zoom always come from this
     * list. The first entry (cm_002) is also the last-resort result of defaultFilter.
     */
    val BUILTIN_FILTERS: List<CameraModeDefinition> = listOf(
        CameraModeDefinition(
            id = "cm_002",
            runtimeCode = "fujir",
            name = "富士山下",
            albumFilenamePrefix = "Beyond Fuji",
            iconAssetName = "icons_camera_fujir",
            sceneDescription = "清透蓝白的老数码相机色，城市和远山都带一点旧事感。",
            tags = listOf("清透", "日系", "旧数码"),
            detailDescription = "清透粉白的日系数码色，白天拍天空、街景、远山会很干净。光线越足，画面越有那种轻轻透出来的空气感。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_002/20260615153040-16a36cbe.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = false,
                previewLut = CameraPreviewLutOption("preview.fujir", 0.4f)
            ),
            postProcess = FilterEffect.FUJI_R,
            defaultWhiteBalance = WhiteBalanceDefault.DEFAULT,
            defaultZoom = -1.0f
        ),
        CameraModeDefinition(
            id = "cm_003",
            runtimeCode = "ccdr",
            name = "CCD甜闪",
            albumFilenamePrefix = "CCD Babe",
            iconAssetName = "icons_camera_ccdr",
            sceneDescription = "复古 CCD 开闪质感，脸更亮，朋友局更鲜活。",
            tags = listOf("CCD", "甜闪", "姐妹淘"),
            detailDescription = "甜亮的 CCD 闪光直出感，开闪光灯会更像小时候的小数码相机。自拍、聚会、朋友合照都很适合，脸会显得超鲜活！",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_003/20260615153202-8752b881.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = false,
                previewLut = CameraPreviewLutOption("preview.ccdr", 0.6f)
            ),
            postProcess = FilterEffect.CCDR,
            defaultWhiteBalance = WhiteBalanceDefault(WhiteBalanceMode.Manual, 5500, 0),
            defaultZoom = 0.0f
        ),
        CameraModeDefinition(
            id = "cm_004",
            runtimeCode = "streetr",
            name = "森光大道",
            albumFilenamePrefix = "Street Vibe",
            iconAssetName = "icons_camera_streetr",
            sceneDescription = "灰绿与琥珀的街拍色，安静、耐看，适合树影和街道。",
            tags = listOf("绿野仙踪", "琥珀", "街拍", "树影"),
            detailDescription = "灰绿琥珀街拍色，低饱和，但不闷。树影、街道、咖啡店、阴天都能用，适合那种慢慢走、随手拍的城市照片。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_004/20260615153619-857a20a8.jpeg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = false,
                previewLut = CameraPreviewLutOption("preview.streetr", 0.6f)
            ),
            postProcess = FilterEffect.STREET_R,
            defaultWhiteBalance = WhiteBalanceDefault(WhiteBalanceMode.Manual, 5500, 0),
            defaultZoom = -0.5f
        ),
        CameraModeDefinition(
            id = "cm_001",
            runtimeCode = "original",
            name = "原生相机",
            albumFilenamePrefix = "Native Camera",
            iconAssetName = "icons_camera_original",
            sceneDescription = "无添加，手机自带相机效果",
            tags = listOf("原生", "自然", "亲和"),
            detailDescription = "保留真实色彩和原始光感，适合日常记录。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_001/20260604194950-7e976c22.png"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true
            ),
            postProcess = FilterEffect.None,
            defaultZoom = 0.6666667f
        ),
        CameraModeDefinition(
            id = "cm_005",
            runtimeCode = "pns",
            name = "傻瓜胶片",
            albumFilenamePrefix = "Point & Shoot",
            iconAssetName = "icons_camera_pns",
            sceneDescription = "傻瓜胶片机的清爽直出，随手拍也成立。",
            tags = listOf("胶片", "随拍", "清爽", "直出"),
            detailDescription = "清爽自然的傻瓜胶片感，适合日常随拍、朋友抓拍和生活碎片，随手抓拍反而更好看。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_005/20260615153717-f3941ac3.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true,
                colorTempTintMode = ColorTempMode.ColorTempOnly,
                previewLut = CameraPreviewLutOption("post.pns", 1.0f)
            ),
            postProcess = FilterEffect.PNS,
            supportedLuts = listOf(
                LutOption("lut-PNS", "lut-PNS", "原版LUTv2")
            ),
            defaultLutId = "lut-PNS",
            defaultZoom = 0.0f
        ),
        CameraModeDefinition(
            id = "cm_006",
            runtimeCode = "muse",
            name = "夏日缪斯",
            albumFilenamePrefix = "Summer Muse",
            iconAssetName = "icons_camera_muse",
            sceneDescription = "旅行胶片里的柔暖日光，被太阳晒过但不甜腻。",
            tags = listOf("暖色", "旅行", "褪色", "胶片"),
            detailDescription = "有一点日晒褪色的旅行胶片色，像夏天在路上拍下来的照片。海边、草地、晴天人像都适合，逆光时会更有氛围。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_006/20260615154534-f15332f7.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true,
                colorTempTintMode = ColorTempMode.ColorTempOnly,
                previewLut = CameraPreviewLutOption("post.muse", 1.0f)
            ),
            postProcess = FilterEffect.MUSE,
            supportedLuts = listOf(
                LutOption("lut-Muse", "lut-Muse", "原版LUTv2")
            ),
            defaultLutId = "lut-Muse",
            defaultZoom = 0.0f
        ),
        CameraModeDefinition(
            id = "cm_007",
            runtimeCode = "golden",
            name = "暖金胶卷",
            albumFilenamePrefix = "Golden Film",
            iconAssetName = "icons_camera_golden",
            sceneDescription = "暖金胶卷色，肤色和光更亲近，适合朋友与旅行。",
            tags = listOf("亲和", "旅行", "怀旧"),
            detailDescription = "暖金色会把肤色和环境拉得更亲近，黄昏、餐厅、旅行照都很合适，是比较温柔的一款。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_007/20260615154701-054345d4.png"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true,
                colorTempTintMode = ColorTempMode.ColorTempOnly,
                previewLut = CameraPreviewLutOption("post.golden", 1.0f)
            ),
            postProcess = FilterEffect.GOLDEN,
            supportedLuts = listOf(
                LutOption("lut-Golden", "lut-Golden", "原版LUT")
            ),
            defaultLutId = "lut-Golden",
            defaultZoom = 0.0f
        ),
        CameraModeDefinition(
            id = "cm_008",
            runtimeCode = "snow",
            name = "雪色恋人",
            albumFilenamePrefix = "Snow Lovers",
            iconAssetName = "icons_camera_snow",
            sceneDescription = "冷白、安静、有留白，适合那些没说出口、也不需要解释的照片。",
            tags = listOf("情绪", "安静", "留白"),
            detailDescription = "冷白低饱和，画面会变得更干净。适合窗边、白墙、冬天和情绪人像，留白多一点会更有感觉。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_008/20260615155114-0b53fadb.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true,
                colorTempTintMode = ColorTempMode.ColorTempOnly,
                previewLut = CameraPreviewLutOption("post.snow", 1.0f)
            ),
            postProcess = FilterEffect.SNOW,
            supportedLuts = listOf(
                LutOption("lut-Snow", "lut-Snow", "原版LUT")
            ),
            defaultLutId = "lut-Snow",
            defaultZoom = 0.0f
        ),
        CameraModeDefinition(
            id = "cm_009",
            runtimeCode = "sky",
            name = "昨日青空",
            albumFilenamePrefix = "Faded Sky",
            iconAssetName = "icons_camera_sky",
            sceneDescription = "轻青蓝色，明亮里带一点回不去的青春感。",
            tags = listOf("青蓝", "明亮", "青春", "日系"),
            detailDescription = "轻青蓝的清亮胶片感，适合校园、蓝天、白衬衫和自然光人像，它不是很浓的滤镜，更像把照片里的青春感留下来～",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_009/20260615155420-22e65b2a.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true,
                colorTempTintMode = ColorTempMode.ColorTempOnly,
                previewLut = CameraPreviewLutOption("preview.sky", 1.0f)
            ),
            postProcess = FilterEffect.SKY,
            supportedLuts = listOf(
                LutOption("lut-Sky", "lut-Sky", "原版LUT")
            ),
            defaultLutId = "lut-Sky",
            defaultZoom = 0.0f
        ),
        CameraModeDefinition(
            id = "cm_010",
            runtimeCode = "happy",
            name = "快乐立得",
            albumFilenamePrefix = "Happy Snap",
            iconAssetName = "icons_camera_happy",
            sceneDescription = "即时成像小照片的柔和快乐，适合交换和收藏。",
            tags = listOf("即时", "柔和", "收藏", "拍立得风"),
            detailDescription = "柔和的即时成像小照片感，适合朋友合照、聚会、打印和收藏，每一张都是可以被留下来的瞬间。",
            sampleImageUrls = listOf("https://cdn.example/filters/dev/sample-images/cm_010/20260615155617-3914dadb.jpg"),
            preCapture = CameraModePreCaptureSpec(
                albumImportEnabled = true,
                colorTempTintMode = ColorTempMode.ColorTempOnly,
                previewLut = CameraPreviewLutOption("post.happy", 1.0f)
            ),
            postProcess = FilterEffect.HAPPY,
            supportedLuts = listOf(
                LutOption("lut-Happy", "lut-Happy", "原版LUT")
            ),
            defaultLutId = "lut-Happy",
            defaultZoom = 0.0f
        )
    )

    /**
     * Sets the active order before any response is applied, with the native camera last to match
     * what applyRemoteFilters produces; an id missing from BUILTIN_FILTERS would simply be skipped
     * by mapNotNull.
     */
    val DEFAULT_ORDER = listOf(
        "cm_002",  // 富士山下
        "cm_003",  // CCD甜闪
        "cm_004",  // 森光大道
        "cm_005",  // 傻瓜胶片
        "cm_008",  // 雪色恋人
        "cm_009",  // 昨日青空
        "cm_010",  // 快乐立得
        "cm_006",  // 夏日缪斯
        "cm_007",  // 暖金胶卷
        "cm_001"   // 原生相机
    )

    /**
     * Replaced as a whole list, never mutated in place, so a reader on another thread sees either
     * the previous list or the new one.
     */
    @Volatile
    var activeFilters: List<CameraModeDefinition> =
        DEFAULT_ORDER.mapNotNull { id -> BUILTIN_FILTERS.firstOrNull { it.id == id } }

    /**
     * Keyed by both id and runtimeCode; after a remote update it also holds disabled modes, so
     * findFilter can still resolve a mode that findActiveFilter cannot.
     */
    @Volatile
    var filterIndex: LinkedHashMap<String, CameraModeDefinition> = indexFilters(BUILTIN_FILTERS)

    /**
     * Rebuilds filterIndex and activeFilters from a server response, keeping the built-in
     * definition as the base for every mode the response names.
     */
    fun applyRemoteFilters(response: CameraFiltersResponse) {
        val filters = response.filters.orEmpty()
        // An empty or missing list leaves the current catalog untouched rather than emptying the
        // camera.
        if (filters.isEmpty()) {
            Logger.warn("CameraModeDataSource", "applyRemoteFilters: empty filters.")
            return
        }
        val builtinById = BUILTIN_FILTERS.associateBy { it.id }
        // Starts from every built-in so modes absent from the response stay resolvable in the new
        // index with their built-in values.
        val allResolved = BUILTIN_FILTERS.associateBy { it.id }.toMutableMap()
        // If the response never mentions cm_001, the built-in native definition is still appended
        // unchanged.
        var nativeFilter = allResolved.getValue("cm_001")
        // Entries with a blank id are dropped. toMap keeps the last entry for a repeated id, at
        // the position of its first occurrence. The surviving entries are then ordered by
        // filterSort, and the stable sort keeps ties in that map order.
        val activeDefinitions = filters
            .mapNotNull { filter -> filter.filterId?.trim()?.takeIf(String::isNotEmpty)?.let { it to filter } }
            .toMap()
            .values
            .sortedBy { it.filterSort }
            .mapNotNull { filter ->
                val filterId = filter.filterId?.trim().orEmpty()
                // The built-in definition supplies everything the response does not override,
                // including runtimeCode, postProcess and preCapture.
                val fallback = builtinById[filterId] ?: return@mapNotNull null
                // Text fields fall back when null or blank. Tags fall back only when null, so an
                // empty list from the server is kept. Sample images keep only https URLs and fall
                // back when none remain. iconUrl takes the sanitized value with no fallback.
                val resolved = fallback.copy(
                    name = filter.filterName?.trim()?.takeIf(String::isNotEmpty) ?: fallback.name,
                    albumFilenamePrefix = filter.filterNameEn?.trim()?.takeIf(String::isNotEmpty) ?: fallback.albumFilenamePrefix,
                    iconUrl = CameraUtils.sanitizeHttpsUrl(filter.filterIcon),
                    tags = filter.filterTags ?: fallback.tags,
                    detailDescription = filter.filterDescription?.trim()?.takeIf(String::isNotEmpty) ?: fallback.detailDescription,
                    sampleImageUrls = filter.filterSampleImages?.filter { it.startsWith("https://") }
                        ?.takeIf { it.isNotEmpty() }
                        ?: fallback.sampleImageUrls,
                    isEnabled = filter.filterIsEnabled
                )
                // Stored even when disabled, so lookups by id or runtime code reflect the server's
                // wording.
                allResolved[fallback.id] = resolved
                when {
                    // The native camera is always enabled and is appended last.
                    fallback.id == "cm_001" -> {
                        // The native mode is forced enabled and held back from the sorted list so
                        // it ends up last whatever its filterSort.
                        nativeFilter = resolved.copy(isEnabled = true)
                        null
                    }
                    resolved.isEnabled -> resolved
                    else -> null
                }
            }
        // Example: cm_002 with sort 1, cm_003 with sort 2, cm_001 with sort 0 and cm_004 disabled
        // yield cm_002, cm_003, then cm_001.
        val updatedFilters = activeDefinitions + listOf(nativeFilter)
        allResolved["cm_001"] = nativeFilter
        // The index and the active list are two separate volatile writes, so a reader between them
        // sees the new index with the previous active list.
        filterIndex = indexFilters(allResolved.values.toList())
        activeFilters = updatedFilters
    }

    /**
     * Builds a map that lists each definition under both its id and its runtimeCode. When two
     * definitions share a key, the later one in the list wins, but the key keeps its original
     * insertion position.
     */
    fun indexFilters(filters: List<CameraModeDefinition>): LinkedHashMap<String, CameraModeDefinition> {
        val index = linkedMapOf<String, CameraModeDefinition>()
        for (filter in filters) {
            index[filter.id] = filter
            index[filter.runtimeCode] = filter
        }
        return index
    }

    /**
     * Prefers cm_002 if it is active, then the native mode, then whatever is first in the active
     * list. Because every remote update appends cm_001, the built-in fallback is only reached if
     * activeFilters is empty.
     */
    fun defaultFilter(): CameraModeDefinition =
        findActiveFilter("cm_002") ?: findActiveFilter("cm_001") ?: activeFilters.firstOrNull() ?: BUILTIN_FILTERS.first()

    /**
     * Resolves a mode through filterIndex and ignores isEnabled. Null or blank input becomes "",
     * which finds no entry, so it yields defaultFilter. Example: " NT16" trims and lowercases to
     * "nt16", the alias maps it to "muse", and the index returns the cm_006 definition.
     */
    fun findFilter(filterId: String?): CameraModeDefinition {
        val index = filterIndex
        // Lowercasing makes the lookup case-insensitive, which matches the all-lowercase ids and
        // runtime codes used as keys.
        val key = filterId?.trim()?.lowercase().orEmpty()
        val resolvedKey = LEGACY_ID_ALIASES[key] ?: key
        return index[resolvedKey] ?: defaultFilter()
    }

    /**
     * Unlike findFilter, this matches only the exact trimmed id against the active list: no
     * lowercasing, no runtime codes, no aliases. It returns null when the mode is absent or
     * disabled.
     */
    fun findActiveFilter(filterId: String?): CameraModeDefinition? {
        val key = filterId?.trim().orEmpty()
        return activeFilters.firstOrNull { it.id == key }
    }

    /**
     * Derives the starting runtime state for a mode. An empty supportedOutputRatios means the
     * shared defaults apply. The ratio falls from the definition's own default to the shared
     * default to the first allowed ratio, using whichever is first in the allowed list.
     */
    fun resolveFilter(definition: CameraModeDefinition): CameraModeRuntimeState {
        val allowedRatios = definition.supportedOutputRatios.ifEmpty { CameraModeDefinition.DEFAULT_OUTPUT_RATIOS }
        val defaultRatio = definition.defaultOutputRatio.takeIf(allowedRatios::contains)
            ?: CameraModeDefinition.DEFAULT_OUTPUT_RATIO.takeIf(allowedRatios::contains)
            ?: allowedRatios.first()
        val availableLuts = definition.supportedLuts
        // Uses the LUT whose id matches defaultLutId, otherwise the first supported one. Example:
        // cm_005 lists only lut-PNS and names it as default, so lut-PNS is chosen; a mode whose
        // supportedLuts is empty gets a null lut.
        val selectedLut = availableLuts.firstOrNull { it.id == definition.defaultLutId } ?: availableLuts.firstOrNull()
        return CameraModeRuntimeState(
            definition = definition,
            outputRatio = defaultRatio,
            lut = selectedLut
        )
    }
}
