/*
 * Declares one Koin module: HttpRepository is a single instance shared by every injection, and
 * viewModelOf builds each view model by calling its constructor with parameters resolved from the
 * container.
 */
package di

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import repository.HttpRepository
import ui.create.CreateAgentViewModel
import ui.create.CreateTaskViewModel
import ui.login.LoginOAuth2ViewModel
import ui.login.LoginViewModel
import ui.setting.InviteViewModel

/**
 * What koinViewModel and koinInject ask for: one repository and each screen's view model.
 */
fun getModules(): List<Module> = listOf(
    module {
        single { HttpRepository() }
        viewModelOf(::LoginOAuth2ViewModel)
        viewModelOf(::LoginViewModel)
        viewModelOf(::InviteViewModel)
        viewModelOf(::CreateAgentViewModel)
        viewModelOf(::CreateTaskViewModel)
    }
)
