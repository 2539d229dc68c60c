/*
 * Exercises MmsTransport sending and downloading under Robolectric. send() queues a message,
 * Phone.runWork moves it on, and the PDUs the Modem's mmsc recorded are checked for their parts
 * and acknowledgements. Message rows are read back through MessagesRepository, and their
 * transferState labels are checked at each step. thread() takes loadConversations().single(), so
 * every test that uses it keeps to one conversation.
 */
package ru.jalrabex.messages.mms

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.Telephony
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLConnection
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalrabex.messages.data.MessagesRepository
import ru.jalrabex.messages.mms.codec.pdu.NotifyRespInd
import ru.jalrabex.messages.mms.codec.pdu.SendReq
import ru.jalrabex.messages.settings.MessageOptions
import ru.jalrabex.messages.stubs.Modem
import ru.jalrabex.messages.stubs.Phone
import ru.jalrabex.messages.stubs.PickedFiles

@RunWith(RobolectricTestRunner::class)
class MmsTest {
    private val app = Phone.start()
    private val repository = MessagesRepository(app)

    /** A GIF goes as it is: other images are re-encoded as JPEG, which needs native graphics (not on Arm Linux). */
    private val photo = File(app.cacheDir, "photo.gif").apply { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "gif", this) }

    /**
     * Returns null when sending succeeds, or else the exception's message. The content type is
     * guessed from the file name, so photo.gif gives image/gif and notes.txt gives text/plain.
     */
    private fun send(address: String, file: File = photo) = runCatching {
        MmsTransport.send(app, address, "Смотри", PickedFiles.offer(file, URLConnection.guessContentTypeFromName(file.name)), Phone.SIM_1)
    }.exceptionOrNull()?.message

    private fun thread() = repository.loadThread(repository.loadConversations().single().threadId)

    @Test
    fun sentMmsReachesTheMmscAndItsDeliveryReportShows() {
        MessageOptions.setEnabled(app, true)
        assertEquals(null, send("+79995554433"))
        // Before the work runs, the message is only stored and waits to be sent.
        assertEquals("Ожидает отправки", thread().single().transferState)
        Phone.runWork()
        // The mmsc holds exactly one PDU, a SendReq. Its body parts are collected by index.
        val parts = (Modem.mmsc.single() as SendReq).body.let { body -> (0 until body.partsNum).map { body.getPart(it) } }
        // The expected part order is the SMIL layout first, then the text, then the image.
        assertEquals(listOf("application/smil", "text/plain", "image/gif"), parts.map { String(it.contentType) })
        assertEquals("Смотри", String(parts[1].data))
        // The SMIL must point at the part named attachment, and the GIF bytes must reach the mmsc
        // unchanged.
        assertTrue(String(parts[0].data).contains("<img src=\"attachment\"/>") && parts[2].data.contentEquals(photo.readBytes()))
        assertEquals("Отправлено", thread().single().transferState)

        // Reports are enabled only for the second send, so the first message stays "Отправлено"
        // while the second waits for delivery.
        MessageOptions.setReportsEnabled(app, true)
        send("+79995554433")
        Phone.runWork()
        assertEquals(listOf("Отправлено", "Ожидает доставки"), thread().map { it.transferState })
        Modem.reportMmsDelivery()
        Phone.drain()
        // After the delivery report is drained, the second message changes to delivered and the
        // first is untouched.
        assertEquals(listOf("Отправлено", "Доставлено"), thread().map { it.transferState })
    }

    @Test
    fun incomingMmsIsDownloadedOnceAndAcknowledged() {
        MessageOptions.setEnabled(app, true)
        // receiveMms returns the content location. Pushing it and draining yields a placeholder
        // row, marked pending download.
        val location = Modem.receiveMms("+79990001122", "Привет с моря", photo)
        Modem.push(location)
        Phone.drain()
        val waiting = thread().single()
        assertEquals(listOf("Входящее MMS", true), listOf(waiting.body, waiting.mmsPendingDownload))

        Phone.runWork()
        // The same location is pushed again after the download. The single() below expects no
        // second message.
        Modem.push(location)
        Phone.runWork()
        val message = thread().single()
        assertEquals(listOf("Привет с моря", "image/gif"), listOf(message.body, message.attachments.single().mimeType))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Привет с моря", notification.extras.getString(Notification.EXTRA_TEXT))
        // The only PDU sent back to the mmsc is a NotifyRespInd with this status.
        assertEquals(129, (Modem.mmsc.single() as NotifyRespInd).status)
    }

    /** The list (and its shortcuts, which need a name) leaves out an MMS whose save has not written its address yet. */
    @Test
    fun mmsWithoutItsAddressYetIsLeftOut() {
        // The row carries only a thread id and a message type.
        app.contentResolver.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply { put("thread_id", 1); put("m_type", 132) })
        assertEquals(emptyList<Any>(), repository.loadConversations())
    }

    @Test
    fun refusedSendsAndDownloads() {
        // With MMS support off, sending is refused with the settings message.
        assertEquals("Включите поддержку MMS в настройках", send("+79995554433"))
        Modem.receiveMms("+79990001122", "Привет")
        Phone.runWork()
        val waiting = thread().single()
        // With MMS off, the received message stays pending download with an empty state label.
        assertEquals(listOf(true, ""), listOf(waiting.mmsPendingDownload, waiting.transferState))

        MessageOptions.setEnabled(app, true)
        // Several recipients joined by ';' are refused.
        assertEquals("Выберите одного получателя", send("+79995554433;+79990001122"))
        // A text file is refused as an attachment.
        assertEquals("Выберите изображение, видео или аудио", send("+79995554433", File(app.cacheDir, "notes.txt").apply { writeText("список") }))

        Modem.failDownloads = true
        // The download is requested with the waiting row's id negated, and with Modem set to fail
        // downloads.
        MmsTransport.download(app, -waiting.id)
        Phone.runWork()
        assertEquals("Не удалось загрузить MMS", thread().single().transferState)
    }
}
