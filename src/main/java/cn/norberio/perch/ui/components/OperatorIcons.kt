package cn.norberio.perch.ui.components

import androidx.annotation.DrawableRes

import cn.norberio.perch.R

/** Operator class icon; null when no asset exists for the given class. */
@DrawableRes
fun operatorClassIcon(operatorClass: String): Int? = when (operatorClass.trim()) {
    "先锋" -> R.drawable.ic_class_vanguard_white
    "医疗" -> R.drawable.ic_class_medic_white
    "术师" -> R.drawable.ic_class_caster_white
    "狙击" -> R.drawable.ic_class_sniper_white
    "特种" -> R.drawable.ic_class_specialist_white
    "辅助" -> R.drawable.ic_class_supporter_white
    "近卫" -> R.drawable.ic_class_guard_white
    "重装" -> R.drawable.ic_class_defender_white
    else -> null
}

/** Faction camp logo; null when no asset exists for the given faction. */
@DrawableRes
fun factionLogo(faction: String): Int? = when (faction.trim()) {
    "炎" -> R.drawable.ic_faction_yan
    "龙门" -> R.drawable.ic_faction_lungmen
    "乌萨斯" -> R.drawable.ic_faction_ursus
    "叙拉古" -> R.drawable.ic_faction_siracusa
    "巴别塔" -> R.drawable.ic_faction_babel
    "拉特兰" -> R.drawable.ic_faction_laterano
    "罗德岛" -> R.drawable.ic_faction_rhodes
    "伊比利亚" -> R.drawable.ic_faction_iberia
    "企鹅物流" -> R.drawable.ic_faction_penguin
    "哥伦比亚" -> R.drawable.ic_faction_columbia
    "卡西米尔" -> R.drawable.ic_faction_kazimierz
    "喀兰贸易" -> R.drawable.ic_faction_karlan
    "彩虹小队" -> R.drawable.ic_faction_rainbow
    "深海猎人" -> R.drawable.ic_faction_abyssal
    "维多利亚" -> R.drawable.ic_faction_victoria
    else -> null
}
