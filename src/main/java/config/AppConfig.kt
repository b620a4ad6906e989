package config

object AppConfig {
    /**
     * Compile-time constant, so code guarded by it can be dropped from builds.
     */
    const val DEBUG = false //true false 表示测试环境 发布环境

}
