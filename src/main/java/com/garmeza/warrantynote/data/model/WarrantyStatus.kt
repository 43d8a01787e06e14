package com.garmeza.warrantynote.data.model

/** 保修状态：保内 / 30 天内到期 / 已过期 / 缺少购买日期或保修期。 */
enum class WarrantyStatus { ACTIVE, EXPIRING_SOON, EXPIRED, UNKNOWN }
