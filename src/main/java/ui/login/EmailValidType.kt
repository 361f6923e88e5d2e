/*
 * Names the three possible results of checking the text in an e-mail field.
 */
package ui.login

/**
 * What LoginViewModel.ViewState.validateEmail finds in the e-mail field.
 */
enum class EmailValidType {
    EMPTY_EMAIL,
    INVALID_EMAIL,
    WELL_EMAIL
}
