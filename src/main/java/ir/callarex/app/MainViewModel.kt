package ir.callarex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.callarex.app.domain.Bookshelf
import ir.callarex.app.domain.ImportError
import ir.callarex.app.utils.EventChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Passes the bookshelf's import results on to the main screen. */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val channel: EventChannel<Event> = EventChannel(Channel(Channel.BUFFERED), viewModelScope)

    init {
        viewModelScope.launch {
            getApplication<ir.callarex.app.Application>().bookshelf.channel.receiveAsFlow().collect { event ->
                when (event) {
                    is Bookshelf.Event.ImportPublicationSuccess -> channel.send(Event.ImportPublicationSuccess)
                    is Bookshelf.Event.ImportPublicationError -> channel.send(Event.ImportPublicationError(event.error))
                }
            }
        }
    }

    sealed class Event {
        object ImportPublicationSuccess : Event()
        class ImportPublicationError(val error: ImportError) : Event()
    }
}
