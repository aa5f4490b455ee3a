package app.album2

/**
 * 资源选择管理器，负责管理选择状态和通知监听器
 *
 * 该类提供了资源选择的完整功能，包括切换选择状态、替换整个选择集合、
 * 创建状态快照以及通知状态变更等功能。
 *
 * 线程安全性：
 * - 该类不是线程安全的，应避免在多个线程间共享使用
 *
 * 内存管理：
 * - 监听器被强引用持有，客户端需自行管理监听器生命周期
 *
 * @param singleMode 单选模式开关
 *   - true：只能选择一个资源，新选择自动替换旧选择
 *   - false：支持多选，最多9个资源
 * @see PhotoAsset
 * @see SelectionSnapshot
 */
class AssetSelector(val singleMode: Boolean) {
    // 内部状态：已选中资源的映射表，保持选择顺序
    val selectedAssets = mutableMapOf<Long, PhotoAsset>()
    // 内部状态：状态变更监听器集合
    val listeners: MutableSet<(SelectionSnapshot) -> Unit> = mutableSetOf()

    /**
     * 切换资源的选择状态
     *
     * 该方法是选择管理的核心操作，根据当前选择状态执行相应操作：
     * - 如果资源未被选中：添加到选择列表
     * - 如果资源已被选中：从选择列表移除
     *
     * 在单选模式下，每次选择都会清除之前的选择。
     * 在多选模式下，最多只能选择9个资源。
     *
     * 状态变更会自动通知所有已注册的监听器，无需额外调用notifyListeners()。
     *
     * @param asset 要切换选择状态的资源对象
     * @return SelectResult 操作结果，指示执行的具体操作或失败原因
     * @see SelectResult
     */
    fun toggleSelection(asset: PhotoAsset): SelectResult {
        val assetId = asset.id

        // remove() both tests membership and deselects, so deselecting always works, even when the
        // limit of 9 is reached.
        if (selectedAssets.remove(assetId) != null) {
            // 资源已被选中，已取消选择
            notifyListeners() // 通知状态变更
            return SelectResult.DESELECTED
        }

        // 资源未被选中，执行选择操作
        if (singleMode) {
            // 单选模式：清除之前的选择，只保留当前选择
            selectedAssets.clear()
        } else {
            // 多选模式：检查是否达到数量限制
            if (selectedAssets.size >= 9) {
                // Returns before any change, so listeners are not notified when the limit blocks a
                // selection.
                return SelectResult.LIMIT_REACHED // 返回限制达到结果
            }
        }

        // 添加新选择到映射表
        selectedAssets[asset.id] = asset
        notifyListeners() // 通知状态变更
        return SelectResult.SELECTED
    }

    /**
     * 创建当前选择状态的快照
     *
     * 返回的SelectionSnapshot对象持有列表副本，后续对AssetSelector的修改不会影响已创建的快照。
     *
     * @return SelectionSnapshot 当前选择状态的快照副本
     * @see SelectionSnapshot
     */
    fun createSnapshot(): SelectionSnapshot {
        // The map keeps insertion order, so the list follows selection order. toList() copies it,
        // so later changes do not reach the snapshot.
        return SelectionSnapshot(selectedAssets.values.toList())
    }

    /**
     * 通知所有注册的监听器选择状态已发生变更
     *
     * 该方法在以下情况下被调用：
     * - 选择状态发生变化（选中、取消选中等）
     * - 选择列表被替换
     *
     * 内部会先创建当前状态的快照，然后通过快照进行通知。
     *
     * @see createSnapshot
     * @see listeners
     */
    fun notifyListeners() {
        // 创建当前状态的快照
        val snapshot = createSnapshot()
        // 遍历监听器列表（使用副本，防止迭代时被修改）并调用它们
        listeners.toList().forEach { listener ->
            listener(snapshot) // 将当前快照传递给每个监听器
        }
    }

    /**
     * 批量替换当前选择状态，一次性设置选择列表
     *
     * 方法自动处理：
     * - 去除重复项（基于ID）
     * - 数量限制（单选最多1个，多选最多9个）
     * - 状态变更检测（相同则不触发通知）
     *
     * 如果选择发生实际变更，会自动通知所有监听器。
     *
     * @param assets 要设置的资源列表，会进行去重和数量限制处理
     * @see PhotoAsset
     */
    fun replaceSelection(assets: ArrayList<PhotoAsset>) {
        val max = if (singleMode) 1 else 9 // 根据模式确定最大选择数量

        // 使用LinkedHashMap进行去重，保持选择顺序
        val deduplicated = mutableMapOf<Long, PhotoAsset>()
        // Duplicates never count toward max. For example, 12 inputs with 3 repeated IDs keep the
        // first 9 distinct assets.
        assets.forEach { asset ->
            if (deduplicated.size < max) { // 控制数量限制
                // The first occurrence of an ID keeps both its asset and its position.
                deduplicated.putIfAbsent(asset.id, asset) // 确保不会覆盖已存在的项
            }
        }

        // 检查状态是否真的发生了变化，如果没有则不触发通知
        if (selectedAssets.toList() == deduplicated.toList()) {
            return
        }

        // 清除内部映射并用新值填充
        selectedAssets.clear()
        selectedAssets.putAll(deduplicated)

        notifyListeners() // 通知状态变更
    }
}
