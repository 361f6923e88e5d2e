/*
 * Field types paired with the type strings that SettingField compares its own type against.
 */
package model.agent

enum class TaskTextType(val typeName: String) {
    Text("text"),
    Textarea("textarea"),
    Hidden("hidden"),
    SingleSelect("select"),
    MultiSelect("multi_select"),
}
