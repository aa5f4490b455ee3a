package app.album2

/**
 * 选择状态的快照
 *
 * 快照是AssetSelector在某一时刻的已选资源列表拷贝
 *
 * @param selected 当前已选中的资源列表，保持选择顺序
 * @see AssetSelector
 * @see PhotoAsset
 */
data class SelectionSnapshot(
    public val selected: List<PhotoAsset>
) {
    init {
        // 收集选择列表中的资源ID（结果未被使用）
        val validateList = mutableSetOf<Long>()
        selected.forEach { asset ->
            validateList.add(asset.id)
        }
    }

    /**
     * Prints the selected assets in selection order, under the shorter label "Snapshot" rather
     * than the class name.
     */
    override fun toString(): String = "Snapshot(selected=$selected)"
}
