package cn.norberio.perch.data

/** 一次信赖调整的结果。appliedDelta 是实际增减的值（0 表示无变化）。 */
data class TrustAdjustment(val trust: Int, val appliedDelta: Int)
