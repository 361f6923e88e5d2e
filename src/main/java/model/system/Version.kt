package model.system

/**
 * download_url has no default, so every Version must be given one.
 */
data class Version(
    // 版本代码
    val code: String = "",

    // 是否弃用
    var deprecated: Boolean = false,

    // 版本名称
    val name: String = "",

    // 下载地址
    val download_url: String,

    // 描述信息
    val description: String = "",

    // 平台类型
    val platform: Int = 4,
    var isShowDialog: Boolean = false //是否已弹窗过
)
