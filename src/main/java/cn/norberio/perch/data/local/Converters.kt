package cn.norberio.perch.data.local

/**
 * [PerchDatabase] 声明的类型转换器。
 *
 * 目前各实体的列都是 String / Int / Long / Float / Boolean 这类 Room 直接支持的类型
 * （列表类字段如 imagePaths、keywords 以 JSON 或分隔文本存成 String，由仓库层编解码），
 * 因此这里没有转换函数；新增需要转换的列类型时在此添加 @TypeConverter。
 */
class Converters
