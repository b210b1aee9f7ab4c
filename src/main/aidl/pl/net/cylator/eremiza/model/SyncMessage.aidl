package pl.net.cylator.eremiza.model;

parcelable SyncMessage;
