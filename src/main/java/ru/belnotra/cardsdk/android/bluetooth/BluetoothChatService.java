package ru.belnotra.cardsdk.android.bluetooth;

/**
 * Stand-in: Bluetooth multiplayer is not part of this version. Only a field of the Durak
 * controller's multiplayer menu names this class, and no member of it is used.
 */
public class BluetoothChatService {

}
